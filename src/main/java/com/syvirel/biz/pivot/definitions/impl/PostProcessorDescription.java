package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Properties;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IPostProcessorDescription}: a measure computed by the
 * post-processor its plugin key names. The underlying measures and the continuous query handlers
 * live in the properties given to the post-processor.
 */
@XmlType(name = "postProcessor")
public class PostProcessorDescription extends MeasureMemberDescription implements IPostProcessorDescription {
	private static final long serialVersionUID = 6233451009614377474L;

	/** The plugin key of the post-processor. */
	@XmlAttribute(name = "pluginKey")
	protected String pluginKey;

	/** The properties given to the post-processor. */
	@XmlElement(name = "properties")
	@XmlJavaTypeAdapter(PluginDefinition.PropertiesAdapter.class)
	protected Properties properties;

	/** Builds an empty description. */
	public PostProcessorDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param name the name of the measure
	 * @param pluginKey the plugin key of the post-processor
	 * @param properties the properties of the post-processor
	 */
	public PostProcessorDescription(String name, String pluginKey, Properties properties) {
		super(name);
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
	public String getUnderlyingMeasures() {
		// With no properties this answers null instead of throwing.
		return null == properties ? null : properties.getProperty(UNDERLYING_MEASURES);
	}

	@Override
	public String getContinuousQueryHandlers() {
		return null == properties ? null : properties.getProperty(CONTINUOUS_QUERY_HANDLER_KEYS);
	}

	@Override
	public void setUnderlyingMeasures(String measures) {
		// A null value removes the entry. See setProperty.
		setProperty(UNDERLYING_MEASURES, measures);
	}

	@Override
	public void setContinuousQueryHandlers(String handlers) {
		setProperty(CONTINUOUS_QUERY_HANDLER_KEYS, handlers);
	}

	/**
	 * Sets or, for a null value, removes a property.
	 *
	 * @param key the key of the property
	 * @param value its value
	 */
	protected void setProperty(String key, String value) {
		// No Properties object is created only to remove a key, so setting null on absent
		// properties leaves them null.
		if (null == properties) {
			if (null == value) {
				return;
			}
			properties = new Properties();
		}
		if (null == value) {
			// Properties rejects null values, so a null value removes the key instead of storing
			// it.
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		super.validate(arguments);
		// The base checks run first. Unlike PluginDefinition, this check also rejects an empty
		// plugin key.
		if (null == pluginKey || pluginKey.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The post-processed measure " + name
					+ " must name the plugin key of its post-processor.");
		}
	}

	@Override
	public PostProcessorDescription clone() {
		final PostProcessorDescription clone = (PostProcessorDescription) super.clone();
		if (null != properties) {
			// The properties are cloned so that changing the underlying measures or handlers of
			// the copy leaves this description as it was.
			clone.properties = (Properties) properties.clone();
		}
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", pluginKey=" + pluginKey + ", folder=" + folder
				+ ", group=" + group + ", formatter=" + formatter + ", visible=" + isVisible() + ", properties="
				+ properties + "]";
	}
}
