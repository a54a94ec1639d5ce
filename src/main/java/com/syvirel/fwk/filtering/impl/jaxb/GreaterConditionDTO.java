/*
 * Maps the XML element greater to a GreaterCondition; the inherited code first checks that a value
 * exists and reduces a DOM node to its text before createMatchingCondition receives it.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.impl.GreaterCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for Greater condition
 *
 */
@XmlRootElement(name="greater")
@XmlType(name="greater")
public class GreaterConditionDTO extends SubMatchingConditionDTO {

	/**
	 * Constructor
	 */
	public GreaterConditionDTO() {
		super();
	}

	@Override
	public IMatchingCondition createMatchingCondition(Object matchingParameter) {
		return new GreaterCondition(matchingParameter);
	}

}
