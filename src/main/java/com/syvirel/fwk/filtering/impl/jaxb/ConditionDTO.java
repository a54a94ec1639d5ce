package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.ICondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for condition
 *
 */
@XmlRootElement(name = "condition")
@XmlType(name="condition")
public abstract class ConditionDTO {

	/**
	 * Create condition
	 * @return condition
	 */
	public abstract ICondition createCondition();
	
}
