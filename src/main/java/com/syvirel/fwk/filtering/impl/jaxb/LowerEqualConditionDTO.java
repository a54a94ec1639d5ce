/*
 * Maps the XML element lowerEqual to a LowerEqualCondition; the inherited code first checks that a
 * value exists and reduces a DOM node to its text before createMatchingCondition receives it.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.impl.LowerEqualCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for LowerEqual condition
 *
 */
@XmlRootElement(name="lowerEqual")
@XmlType(name="lowerEqual")
public class LowerEqualConditionDTO extends SubMatchingConditionDTO {

	/**
	 * Constructor
	 */
	public LowerEqualConditionDTO() {
		super();
	}

	@Override
	public IMatchingCondition createMatchingCondition(Object matchingParameter) {
		return new LowerEqualCondition(matchingParameter);
	}

}
