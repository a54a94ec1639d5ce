/*
 * Maps the XML element in, which holds one element DTO per listed value, to an InCondition built
 * from the decoded values.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.InCondition;

import java.util.HashSet;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for In condition
 *
 */
@XmlRootElement(name="in")
@XmlType(name="in")
public class InConditionDTO extends SubConditionDTO {

	/** List of values */
    @XmlElementRef(type=InConditionElementDTO.class)
	public InConditionElementDTO[] values;
	
	/**
	 * Constructor
	 */
	public InConditionDTO() {
		super();
	}

	@Override
	public ICondition createSubCondition() {
		// Values are gathered into a HashSet, so duplicates collapse: elements 1, 1 and 2 give a
		// two-member set, and element order is not kept.
		HashSet<Object> valueSet = new HashSet<Object>();
		for(int i=0;i<values.length;i++) {
			valueSet.add(values[i].buildValue());
		}
		return new InCondition(valueSet);
	}

}
