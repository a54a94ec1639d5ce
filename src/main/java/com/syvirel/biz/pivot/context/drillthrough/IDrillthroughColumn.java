package com.syvirel.biz.pivot.context.drillthrough;

import java.io.Serializable;
import java.util.Collection;

/**
 * Super interface for the drillthrough columns.
 * 
 */
public interface IDrillthroughColumn extends Serializable {

	/**
	 * 
	 * @return - the columns info
	 */
	INFO getInfo();

	/**
	 * Method used to compute output fields.
	 * 
	 * @param storedFields - input fields
	 * @return the computed value
	 */
	Object compute(Object[] storedFields);

	/**
	 * @return the columns name
	 */
	String getColumnName();

	/**
	 * @return the columns underlying field names
	 */
	Collection<String> getUnderlyingFields();

	/** Possible informations for a drillthrough column. */
	public enum INFO {
		/** The drillthrough column represents a field. */
		FIELD,
		/** The drillthrough column is calculated. */
		CALCULATED
	}

}
