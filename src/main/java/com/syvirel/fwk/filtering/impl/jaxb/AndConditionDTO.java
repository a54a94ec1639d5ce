/*
 * Maps the XML element and to an AND condition: the inherited code rebuilds every child condition
 * first, and the whole array is then handed to AndCondition.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.AndCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for And condition
 *
 */
@XmlRootElement(name="and")
@XmlType(name="and")
public class AndConditionDTO extends SubLogicalConditionDTO {

	/**
	 * Constructor
	 */
	public AndConditionDTO() {
		super();
	}

	@Override
	public ICondition createLogicalCondition(ICondition[] iconditions) {
		return new AndCondition(iconditions);
	}
}
