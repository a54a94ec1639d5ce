/*
 * Maps the XML element lower to a LowerCondition; the inherited code first checks that a value
 * exists and reduces a DOM node to its text before createMatchingCondition receives it.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.impl.LowerCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for Lower condition
 *
 */
@XmlRootElement(name = "lower")
@XmlType(name = "lower")
public class LowerConditionDTO extends SubMatchingConditionDTO {

	/**
	 * Constructor
	 */
	public LowerConditionDTO() {
		super();
	}

	@Override
	public IMatchingCondition createMatchingCondition(Object matchingParameter) {
		return new LowerCondition(matchingParameter);
	}

}
