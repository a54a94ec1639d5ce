/*
 * Maps the XML element equal to an EqualCondition; the inherited code first checks that a value
 * exists and reduces a DOM node to its text before createMatchingCondition receives it.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.impl.EqualCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for Equal condition
 *
 */
@XmlRootElement(name = "equal")
@XmlType(name = "equal")
public class EqualConditionDTO extends SubMatchingConditionDTO {

	/**
	 * Constructor
	 */
	public EqualConditionDTO() {
		super();
	}

	@Override
	public IMatchingCondition createMatchingCondition(Object matchingParameter) {
		return new EqualCondition(matchingParameter);
	}

}
