/*
 * Base for logical DTOs: it turns each nested condition DTO back into a condition and lets the
 * subclass combine the resulting array.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.ICondition;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for sub logical condition
 *
 */
@XmlRootElement(name="subLogicalCondition")
@XmlType(name="subLogicalCondition")
public abstract class SubLogicalConditionDTO extends SubConditionDTO {

	/** Sub conditions */
    @XmlElementRef(type=ConditionDTO.class)
	public ConditionDTO[] conditions;

	@Override
	public ICondition createSubCondition() {
		// Children are rebuilt in document order, each through its own createCondition, so
		// expressions on nested elements are applied at every level before combining.
		ICondition[] iconditions = new ICondition[conditions.length];
		for(int i=0;i<conditions.length;i++) {
			iconditions[i] = conditions[i].createCondition();
		}
		return createLogicalCondition(iconditions);
	}

	/**
	 * Create logical condition
	 * @param conditions
	 * @return condition
	 */
	public abstract ICondition createLogicalCondition(ICondition[] conditions);

}
