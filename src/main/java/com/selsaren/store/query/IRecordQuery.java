package com.selsaren.store.query;

import com.selsaren.condition.ICondition;

import java.util.List;

/**
 * A query of the records of a store: a condition and the fields to return.
 *
 */
public interface IRecordQuery {

	/** @return the store queried */
	String getStoreName();

	/** @return the condition, null for all records */
	ICondition getCondition();

	/** @return the expressions of the fields returned (field or reference/.../field) */
	List<String> getSelectedFields();

	/** @return the maximum number of records returned, negative for no maximum */
	int getResultsLimit();

}
