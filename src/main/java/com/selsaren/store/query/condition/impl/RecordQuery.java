package com.selsaren.store.query.condition.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.query.IRecordQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A query of the records of a store matching a condition.
 *
 */
public class RecordQuery implements IRecordQuery {

	/**
	 * How a field read through a reference whose target record is missing is given: the default
	 * value of the target field, as an outer join would.
	 */
	public static class AutoDetectOuterReference {

		/**
		 * Only this text tells policies apart; the class holds no state.
		 */
		@Override
		public String toString() {
			return "outer references";
		}
	}

	protected final String storeName;
	protected final ICondition condition;
	protected final List<String> selectedFields;
	protected final AutoDetectOuterReference outerReferencePolicy;
	protected final int resultsLimit;

	/**
	 * A query with no maximum of results.
	 *
	 * @param storeName the store
	 * @param condition the condition, null for all records
	 * @param selectedFields the expressions of the returned fields
	 */
	public RecordQuery(String storeName, ICondition condition, Collection<String> selectedFields) {
		// Default outer reference policy and -1, meaning no maximum.
		this(storeName, condition, selectedFields, new AutoDetectOuterReference(), -1);
	}

	/**
	 * @param storeName the store
	 * @param condition the condition, null for all records
	 * @param selectedFields the expressions of the returned fields
	 * @param outerReferencePolicy how missing reference targets are read
	 * @param resultsLimit the maximum number of results, 0 or negative for no maximum
	 */
	public RecordQuery(String storeName, ICondition condition, Collection<String> selectedFields,
			AutoDetectOuterReference outerReferencePolicy, int resultsLimit) {
		this.storeName = storeName;
		this.condition = condition;
		// The list is copied, so later changes to the caller's collection do not reach the query,
		// and the copy is read-only. A null collection throws NullPointerException.
		this.selectedFields = Collections.unmodifiableList(new ArrayList<>(selectedFields));
		this.outerReferencePolicy = outerReferencePolicy;
		// Zero and every negative value become -1, so the limit is always either -1 or positive.
		this.resultsLimit = resultsLimit > 0 ? resultsLimit : -1;
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public ICondition getCondition() {
		return condition;
	}

	@Override
	public List<String> getSelectedFields() {
		return selectedFields;
	}

	@Override
	public int getResultsLimit() {
		return resultsLimit;
	}

	@Override
	public String toString() {
		// After normalization, only a positive limit is printed.
		return "Query on " + storeName + " where " + condition + " selecting " + selectedFields
				+ (resultsLimit >= 0 ? " limit " + resultsLimit : "");
	}

}
