/*
 * Holds one value of an IN list as read from or written to XML, and turns it into a plain value
 * for the condition's set.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.QuartetRuntimeException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Node;

/**
 * JAXB type for element of In condition
 *
 */
@XmlRootElement(name = "element")
@XmlType(name="element")
public class InConditionElementDTO {

	/** value */
	@XmlElement(name = "value", required = true)
	public Object value;
	
	/**
	 * Constructor
	 */
	public InConditionElementDTO() {
		super();
	}
		
	/**
	 * A missing value raises a runtime exception; a DOM node is reduced to its text content, so
	 * <value>5</value> gives the string "5", while any other object passes through unchanged.
	 */
	public Object buildValue() {
		if(value == null) {
			throw new QuartetRuntimeException("Invalid in condition element specification. You must define a value attribute or element");
		}
		
		Object actualValue;
		if(value instanceof Node) {
			actualValue = ((Node)value).getTextContent();
		} else {
			actualValue = value;
		}
		return actualValue;
	}

}
