package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IPluginDefinition}: a plugin key and the properties given to the
 * plugin value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginDefinition implements IPluginDefinition {
	private static final long serialVersionUID = -2285317419512787513L;

	/** The key of the plugin value. */
	@XmlAttribute(name = "pluginKey")
	protected String pluginKey;

	/** The properties given to the plugin value. */
	@XmlElement(name = "properties")
	@XmlJavaTypeAdapter(PropertiesAdapter.class)
	protected Properties properties;

	/** Builds an empty definition. */
	public PluginDefinition() {
	}

	/**
	 * Builds a definition for a plugin key.
	 *
	 * @param pluginKey the key of the plugin value
	 */
	public PluginDefinition(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	/**
	 * Builds a definition for a plugin key with its properties.
	 *
	 * @param pluginKey the key of the plugin value
	 * @param properties the properties of the plugin value
	 */
	public PluginDefinition(String pluginKey, Properties properties) {
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	@Override
	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Only a null key is rejected. An empty key passes, and so do null properties.
		if (null == pluginKey) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The plugin key of a plugin definition must be set.");
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// A plugin definition imports nothing. The list returned is immutable, so callers must not
		// add to it.
		return Collections.emptyList();
	}

	@Override
	public PluginDefinition clone() {
		try {
			// The properties are cloned so that editing the copy's properties never reaches this
			// definition.
			final PluginDefinition clone = (PluginDefinition) super.clone();
			if (null != properties) {
				clone.properties = (Properties) properties.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			// Object.clone throws this only for a class that is not Cloneable. It is rethrown
			// unchecked so that clone() needs no throws clause.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int hashCode() {
		// The hash uses the same two fields as equals, so equal definitions hash equally.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes are compared exactly, so a subclass instance never equals a PluginDefinition
		// with the same key and properties.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final PluginDefinition other = (PluginDefinition) obj;
		return java.util.Objects.equals(pluginKey, other.pluginKey) && java.util.Objects.equals(properties, other.properties);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pluginKey=" + pluginKey + ", properties=" + properties + "]";
	}

	/** One property of a {@link Properties} in XML: its name and its value. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PropertyEntry {
		/** Name of the property. */
		@XmlAttribute(name = "name", required = true)
		public String name;

		/** Value of the property. */
		@XmlAttribute(name = "value")
		public String value;
	}

	/** The properties in XML: a list of entries. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PropertyEntries {
		/** The entries. */
		@XmlElement(name = "entry")
		public List<PropertyEntry> entries = new ArrayList<PropertyEntry>();
	}

	/** Adapts {@link Properties} to and from a list of name/value entries. */
	public static class PropertiesAdapter extends XmlAdapter<PropertyEntries, Properties> {

		@Override
		public Properties unmarshal(PropertyEntries v) {
			// A missing properties element gives null properties, not an empty set.
			if (null == v) {
				return null;
			}
			final Properties properties = new Properties();
			for (PropertyEntry entry : v.entries) {
				// Properties rejects null values, so a missing value is read as the empty string.
				// A null name throws NullPointerException. When a name repeats, the last entry
				// wins.
				properties.setProperty(entry.name, entry.value == null ? "" : entry.value);
			}
			return properties;
		}

		@Override
		public PropertyEntries marshal(Properties v) {
			if (null == v) {
				return null;
			}
			final PropertyEntries entries = new PropertyEntries();
			for (Map.Entry<Object, Object> e : v.entrySet()) {
				final PropertyEntry entry = new PropertyEntry();
				// String.valueOf turns any key or value into text, so every value reads back as a
				// String. The entries follow the hashtable's iteration order, not insertion order.
				entry.name = String.valueOf(e.getKey());
				entry.value = String.valueOf(e.getValue());
				entries.entries.add(entry);
			}
			return entries;
		}
	}
}
