/*
 * Maps the XML element greaterEqual to a GreaterEqualCondition; the inherited code first checks
 * that a value exists and reduces a DOM node to its text before createMatchingCondition receives
 * it.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.impl.GreaterEqualCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for GreaterEqual condition
 *
 */
@XmlRootElement(name="greaterEqual")
@XmlType(name="greaterEqual")
public class GreaterEqualConditionDTO extends SubMatchingConditionDTO {

	/**
	 * Constructor
	 */
	public GreaterEqualConditionDTO() {
		super();
	}

	@Override
	public IMatchingCondition createMatchingCondition(Object matchingParameter) {
		return new GreaterEqualCondition(matchingParameter);
	}

}
