package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;
import com.syvirel.fwk.filtering.ICondition;

import java.io.Serializable;

/**
 * Definition to select a subset of a datastore schema. This selection is determined by a condition on the fields of the
 * datastore.
 * 
 */
public interface IFilterDescription extends IClone<IFilterDescription>, Serializable, IDescription {

	/** @return the conditions in the form of a parsed tree. */
	ICondition getCondition();

	/**
	 * Define the selection using a condition on the fields
	 * 
	 * @param condition the selection condition.
	 */
	void setCondition(ICondition condition);

}
