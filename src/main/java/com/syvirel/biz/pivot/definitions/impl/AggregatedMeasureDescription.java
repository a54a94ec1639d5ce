package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Properties;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IAggregatedMeasureDescription}: a measure that aggregates a
 * field of the selection with an aggregation function, "fieldName.AGGREGATION".
 */
@XmlType(name = "aggregatedMeasure")
public class AggregatedMeasureDescription extends MeasureMemberDescription implements IAggregatedMeasureDescription {
	private static final long serialVersionUID = -4155356001498520898L;

	/** Separator between the field name and the aggregation function in a measure name. */
	public static final String SEPARATOR = ".";

	/** The aggregated field. */
	@XmlAttribute(name = "fieldName")
	protected String fieldName;

	/** The plugin key of the aggregation function. */
	@XmlAttribute(name = "aggregationFunction")
	protected String preProcessedAggregation;

	/** Whether the measure may be swapped out of memory. */
	@XmlAttribute(name = "swap")
	protected Boolean swap;

	/** The properties of the measure. */
	@XmlElement(name = "properties")
	@XmlJavaTypeAdapter(PluginDefinition.PropertiesAdapter.class)
	protected Properties properties;

	/** Builds an empty description. */
	public AggregatedMeasureDescription() {
	}

	/**
	 * Builds a description of the aggregation of a field.
	 *
	 * @param fieldName the aggregated field
	 * @param preProcessedAggregation the plugin key of the aggregation function
	 */
	public AggregatedMeasureDescription(String fieldName, String preProcessedAggregation) {
		this.fieldName = fieldName;
		this.preProcessedAggregation = preProcessedAggregation;
	}

	@Override
	public String getName() {
		// Without an explicit name, the measure is called after its field and its function.
		if (null == name && null != fieldName && null != preProcessedAggregation) {
			// With no explicit name, the name is derived, for example field "price" and function
			// "SUM" give "price.SUM". An explicit name always wins, and with either part missing
			// the result is null.
			return fieldName + SEPARATOR + preProcessedAggregation;
		}
		return name;
	}

	@Override
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public void setPreProcessedAggregation(String preAggregation) {
		this.preProcessedAggregation = preAggregation;
	}

	@Override
	public String getPreProcessedAggregation() {
		return preProcessedAggregation;
	}

	@Override
	public void setSwap(Boolean swap) {
		this.swap = swap;
	}

	@Override
	public Boolean getSwap() {
		// An unset flag reads as false, so this getter never returns null.
		return swap == null ? Boolean.FALSE : swap;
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
		// The messages use getName(), which prints "null" when neither a name nor both parts are
		// set. Own checks run before super.validate, so a missing field or function is reported
		// first.
		if (null == fieldName || fieldName.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The aggregated measure " + getName()
					+ " must name the field it aggregates.");
		}
		if (null == preProcessedAggregation || preProcessedAggregation.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The aggregated measure " + getName()
					+ " must name its aggregation function.");
		}
		super.validate(arguments);
	}

	@Override
	public AggregatedMeasureDescription clone() {
		// super.clone() copies the fields shallowly. Only properties needs its own copy, because
		// the strings and the Boolean are immutable.
		final AggregatedMeasureDescription clone = (AggregatedMeasureDescription) super.clone();
		if (null != properties) {
			clone.properties = (Properties) properties.clone();
		}
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + getName() + ", fieldName=" + fieldName + ", aggregationFunction="
				+ preProcessedAggregation + ", folder=" + folder + ", group=" + group + ", formatter=" + formatter
				+ ", visible=" + isVisible() + ", properties=" + properties + "]";
	}
}
