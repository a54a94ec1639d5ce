/*
 * Maps the XML element or to an OR condition: the inherited code rebuilds every child condition
 * first, and the whole array is then handed to OrCondition.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.OrCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for Or condition
 *
 */
@XmlRootElement(name="or")
@XmlType(name="or")
public class OrConditionDTO extends SubLogicalConditionDTO {

	/**
	 * Constructor
	 */
	public OrConditionDTO() {
		super();
	}

	@Override
	public ICondition createLogicalCondition(
			ICondition[] iconditions) {
		return new OrCondition(iconditions);
	}

}
