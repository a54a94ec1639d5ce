package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.biz.xmla.IExecuteHandler;
import com.syvirel.biz.xmla.IXmlaProperty;
import com.syvirel.biz.xmla.impl.APivotXmlaHandler;
import com.syvirel.biz.xmla.impl.XmlaProperties;
import com.syvirel.biz.xmla.impl.XmlaPropertyOverride;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * MDX version of the IXmlaHandler
 */
public class MdxXmlaHandler extends APivotXmlaHandler {

	/** Serial version UID */
	private static final long serialVersionUID = 4589017773946528060L;

	/** Key of the plugin */
	public static final String PLUGIN_KEY = "MDX";

	/** Default XMLA property overrides */
	protected static final Map<String, Object> overrides = new HashMap<>(1);

	static {
		// The only default override: the MDX handler reports the axis format as TupleFormat
		// whatever the base handler holds.
		overrides.put(XmlaProperties.AxisFormat.key(), XmlaProperties.AxisFormatValue.TupleFormat);
	}

	public MdxXmlaHandler(IActivePivotManager activePivotManager, IContextValueManager contextValueManager) {
		super(activePivotManager, contextValueManager);
	}

	public IExecuteHandler getExecuteHandler() {
		// Looks up a new execute handler from the plugin registry under the MDX key on every call,
		// then gives it this handler's managers.
		IExecuteHandler handler = (IExecuteHandler) ((IFactoryValue) Registry.getExtendedPlugin(IExecuteHandler.class)
				.valueOf(PLUGIN_KEY)).create();
		handler.setActivePivotManager(activePivotManager);
		handler.setContextValueManager(contextValueManager);

		return handler;
	}

	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public Collection<IXmlaProperty> getAllProperties() {
		List<IXmlaProperty> prop = new ArrayList<>();
		for (IXmlaProperty xp : super.getAllProperties()) {
			// Each property goes through override, so overridden values appear in the full listing
			// as well as in single lookups.
			prop.add(override(xp));
		}
		return prop;
	}

	@Override
	public IXmlaProperty getProperty(Object key) {

		// A null from the parent lookup passes through as null.
		return override(super.getProperty(key));
	}

	/**
	 * Returns a {@link IXmlaProperty} overriding the provided <code>property</code>, if required, or directly the {@link IXmlaProperty} instance
	 * if no override is defined for it. The logic behind is the following: if an override is defined for a given property, an override is created
	 * and returned, otherwise the method returns directly the provided property.
	 * 
	 * @param property the {@link IXmlaProperty} to override
	 * @return the overridden property or the original property is no overrides were defined
	 */
	protected IXmlaProperty override(final IXmlaProperty property) {

		// A property with no entry in overrides is returned as the same instance; an overridden
		// one is wrapped, leaving the original untouched.
		if (property != null) {
			Object overrideValue = overrides.get(property.key());
			if (overrideValue != null) {
				return new XmlaPropertyOverride(property, overrideValue);
			}
		}
		return property;
	}

}
