/*
 * Maps the XML element like to a LikeCondition; the inherited code first checks that a value
 * exists and reduces a DOM node to its text before createMatchingCondition receives it.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.impl.LikeCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for Like condition
 *
 */
@XmlRootElement(name = "like")
@XmlType(name="like")
public class LikeConditionDTO extends SubMatchingConditionDTO {

	/**
	 * Constructor
	 */
	public LikeConditionDTO() {
		super();
	}

	@Override
	public IMatchingCondition createMatchingCondition(Object matchingParameter) {
		return new LikeCondition(matchingParameter);		
	}

}
