package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IRequest;
import com.syvirel.biz.xmla.IXmlaProperty;

import java.util.Map.Entry;
import java.util.Properties;

/**
 * Reads the XMLA properties of a request, by property name whatever its case, as values of the
 * property's type.
 */
public class XmlaPropertyHelper {

	/** The properties of the request */
	protected final Properties properties;

	/** Whether a property absent from the request takes its default value */
	protected final boolean useDefaultValues;

	/**
	 * Constructor
	 * 
	 * @param request the request
	 * @param useDefaultValues whether a property absent from the request takes its default value
	 *        (else it is null)
	 */
	public XmlaPropertyHelper(IRequest request, boolean useDefaultValues) {
		// The request may carry no properties. getPropertyText then answers null for every
		// property.
		this.properties = request.getProperties();
		this.useDefaultValues = useDefaultValues;
	}

	/**
	 * @param property the property
	 * @return the text the request gives the property, or null
	 */
	public String getPropertyText(IXmlaProperty property) {
		if (properties == null) {
			return null;
		}
		// Exact case is tried first. The scan below only runs on a miss. If several keys differ
		// only by case, the first one met in the table's order wins.
		String text = properties.getProperty(property.name());
		if (text == null) {
			for (Entry<Object, Object> entry : properties.entrySet()) {
				if (property.name().equalsIgnoreCase(String.valueOf(entry.getKey()))) {
					return entry.getValue() == null ? null : entry.getValue().toString();
				}
			}
		}
		return text;
	}

	/**
	 * Reads the value of a property. Asked as a String, the value is the request's text; asked as
	 * another class, the text is read through the property's type.
	 * 
	 * @param property the property
	 * @param clazz the class of the value
	 * @return the value, the default value or null when the request does not give it
	 * @throws ClassCastException when the value is not of the given class
	 */
	public <T> T getProperty(IXmlaProperty property, Class<T> clazz) {
		String text = getPropertyText(property);
		if (text == null) {
			// With defaults off, an absent property is null even when it has a default value.
			if (!useDefaultValues || property.getDefaultValue() == null) {
				return null;
			}
			Object defaultValue = property.getDefaultValue();
			// A default asked as String goes through toString, e.g. Integer -1 gives "-1".
			if (String.class.equals(clazz)) {
				return clazz.cast(defaultValue.toString());
			}
			return clazz.cast(defaultValue);
		}
		if (String.class.equals(clazz)) {
			return clazz.cast(text);
		}
		// Bad text throws from the type's parser, e.g. "abc" for an Integer property. Asking
		// Integer for an UnsignedInteger property throws ClassCastException, because that type
		// reads Long.
		return clazz.cast(property.getType().fromString(text));
	}

}
