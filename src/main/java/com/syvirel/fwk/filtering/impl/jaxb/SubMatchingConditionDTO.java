/*
 * Base for single-value comparison DTOs: it reads the value child element, checks and normalises
 * it, and passes it to the subclass's factory method.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.IMatchingCondition;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Node;

/**
 * JAXB type for sub matching condition
 *
 */
@XmlRootElement(name="subMatchingCondition")
@XmlType(name="subMatchingCondition")
public abstract class SubMatchingConditionDTO extends SubConditionDTO {

	/** Value */
	@XmlElement(name = "value")
	public Object value;
	
	@Override
	public ICondition createSubCondition() {
		// A missing value element raises a runtime exception instead of creating a condition with
		// a null parameter.
		if(value == null) {
			throw new QuartetRuntimeException("Invalid matching condition specification. You must define a value attribute or element");
		}
		
		Object actualValue;
		// Content read as a DOM node is reduced to its text, so <value>5</value> yields the string
		// "5"; other objects pass through unchanged.
		if(value instanceof Node) {
			actualValue = ((Node)value).getTextContent();
		} else {
			actualValue = value;
		}
		return createMatchingCondition(actualValue);
	}

	/**
	 * Create Matching condition
	 * @param matchingParameter
	 * @return condition
	 */
	public abstract IMatchingCondition createMatchingCondition(Object matchingParameter);
	
}
