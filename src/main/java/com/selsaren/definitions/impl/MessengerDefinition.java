package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import com.syvirel.biz.pivot.definitions.impl.PluginDefinition;

import java.util.Properties;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link IMessengerDefinition}: the plugin key of the messenger that
 * joins the members of a cluster, and its properties (the protocol path among them).
 */
@XmlRootElement(name = "messengerDefinition")
@XmlType(name = "messengerDefinition")
public class MessengerDefinition extends PluginDefinition implements IMessengerDefinition {
	private static final long serialVersionUID = -4790140218620442208L;

	/** Builds an empty definition. */
	public MessengerDefinition() {
	}

	/**
	 * Builds a definition.
	 *
	 * @param pluginKey the plugin key of the messenger
	 * @param properties its properties
	 */
	public MessengerDefinition(String pluginKey, Properties properties) {
		super(pluginKey, properties);
	}

	@Override
	public String getProtocolPath() {
		// The inherited properties may be null. No properties reads as no protocol path.
		return null == properties ? null : properties.getProperty(PROTOCOL_PATH);
	}

	@Override
	public void setProtocolPath(String protocolPath) {
		if (null == properties) {
			// Created on demand, even when the path is being cleared.
			properties = new Properties();
		}
		if (null == protocolPath) {
			// Properties rejects null values, so a null path removes the key.
			properties.remove(PROTOCOL_PATH);
		} else {
			properties.setProperty(PROTOCOL_PATH, protocolPath);
		}
	}

	@Override
	public MessengerDefinition clone() {
		// Narrows the return type. The cast relies on the superclass clone keeping the runtime
		// class.
		return (MessengerDefinition) super.clone();
	}
}
