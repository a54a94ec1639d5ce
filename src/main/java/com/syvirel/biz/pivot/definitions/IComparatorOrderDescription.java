package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.List;

/**
 * One sort order entry, a column name with the explicit list of values to sort by.
 */
public interface IComparatorOrderDescription extends IClone<IComparatorOrderDescription>, Serializable, IDescription {

	/**
	 * @return the column name
	 */
	String getName();

	/**
	 * @return the list of values to sort
	 */
	List<?> getValue();

	/**
	 * @param name the column name
	 */
	void setName(String name);

	/**
	 * @param value the list of values to sort
	 */
	void setValue(List<?> value);
}
