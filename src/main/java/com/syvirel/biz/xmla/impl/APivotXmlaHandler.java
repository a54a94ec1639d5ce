/*
 * Serves discovery handlers and XMLA properties from the Registry. getDiscoveryHandler looks up a
 * factory under the request key in the IDiscoveryHandler extended plugin and creates a handler. It
 * passes this handler and the ActivePivot manager to any result that is an IPivotDiscoveryHandler.
 * Property lookups read the IXmlaProperty plugin directly.
 */
package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.biz.xmla.IDiscoveryHandler;
import com.syvirel.biz.xmla.IXmlaHandler;
import com.syvirel.biz.xmla.IXmlaProperty;
import com.syvirel.biz.xmla.discovery.impl.IPivotDiscoveryHandler;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collection;

/**
 * Abstract XmlaHandler implementation which creates discovery handler via registry.
 */
@SuppressWarnings("javadoc")
public abstract class APivotXmlaHandler	implements IXmlaHandler {

	private static final long serialVersionUID = 8995264536851940345L;

	/**
	 * ActivePivotManager
	 */
	protected final IActivePivotManager activePivotManager;

	/**
	 * ContextValueManager
	 */
	protected IContextValueManager contextValueManager;

	/**
	 * Constructor
	 * @param activePivotManager
	 * @param contextValueManager
	 */
	public APivotXmlaHandler(IActivePivotManager activePivotManager, IContextValueManager contextValueManager) {
		this.activePivotManager = activePivotManager;
		this.contextValueManager = contextValueManager;
	}

	public IDiscoveryHandler getDiscoveryHandler(String key) {
		// The keys are the request types registered by plugins such as
		// DiscoveryHandlerExtendedPlugin.
		IFactoryValue<IDiscoveryHandler> constructor = Registry.getExtendedPlugin(IDiscoveryHandler.class).valueOf(key);
		// A key with no registered factory ends the request with "Unsupported discovery" and the
		// key.
		if (constructor == null) {
			throw new QuartetRuntimeException("Unsupported discovery " + key);
		}

		IDiscoveryHandler handler = constructor.create();

		// A null handler is returned as is, and handlers that are not IPivotDiscoveryHandler
		// receive nothing from this class.
		if (handler != null) {
			if (handler instanceof IPivotDiscoveryHandler) {
				((IPivotDiscoveryHandler) handler).setXmlaHandler(this);
				((IPivotDiscoveryHandler) handler).setActivePivotManager(activePivotManager);
			}
		}

		return handler;
	}

	@Override
	public Collection<IXmlaProperty> getAllProperties() {
		return Registry.getPlugin(IXmlaProperty.class).values();
	}

	@Override
	public IXmlaProperty getProperty(Object key) {
		return Registry.getPlugin(IXmlaProperty.class).valueOf(key);
	}

	public Collection<Object> getAllDiscoveryHandlerKeys() {
		// Lists the same keys that getDiscoveryHandler accepts.
		return Registry.getExtendedPlugin(IDiscoveryHandler.class).keys();

	}

}
