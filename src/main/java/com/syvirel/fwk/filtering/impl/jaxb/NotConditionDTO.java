/*
 * Maps the XML element not to a NotCondition built from its rebuilt children.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.NotCondition;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for Not condition
 *
 */
@XmlRootElement(name="not")
@XmlType(name="not")
public class NotConditionDTO extends SubLogicalConditionDTO {

	/**
	 * Constructor
	 */
	public NotConditionDTO() {
		super();
	}

	@Override
	public ICondition createLogicalCondition(
			ICondition[] iconditions) {
		// Only the first child is used; further children are rebuilt but ignored, and an element
		// with no children throws ArrayIndexOutOfBoundsException here.
		return new NotCondition(iconditions[0]);
	}

}
