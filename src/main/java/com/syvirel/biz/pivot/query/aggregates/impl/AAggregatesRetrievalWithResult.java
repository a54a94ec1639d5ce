package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * Holds the result of a retrieval, and tells "empty result" apart from "no result yet".
 */
public abstract class AAggregatesRetrievalWithResult extends AAggregatesRetrieval {

	private static final long serialVersionUID = 1L;

	/**
	 * Since the result can be null, we use a specific object to identify an empty
	 * result.
	 */
	protected static final Object EMPTY_RESULT = new Object();

	/** The raw result. {@code null} if no result ; {@link #EMPTY_RESULT} if the result is empty. */
	protected transient volatile Object result;

	public AAggregatesRetrievalWithResult(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan,
			IScopeLocation location, int partition) {
		super(parent, executionPlan, location, partition);
	}

	@Override
	protected void setRawResult(final IInternalAggregatesRetrievalResult result) {
		// This throws if startElapsedTimer was never called, so a result can only be set on a
		// started retrieval.
		stopElapsedTimer();
		if (result != null) {
			this.result = result.restrictToMeasures(getMeasures());
		} else {
			// A null result is stored as a sentinel, so hasResult becomes true while getRawResult
			// still returns null.
			this.result = createEmptyResult();
		}
	}

	protected Object createEmptyResult() {
		return EMPTY_RESULT;
	}

	@Override
	public IInternalAggregatesRetrievalResult getRawResult() {
		return result == EMPTY_RESULT ? null : (IInternalAggregatesRetrievalResult) result;
	}

	@Override
	public IInternalAggregatesRetrievalResult getResult() {
		return getRawResult();
	}

	@Override
	public boolean hasResult() {
		return result != null;
	}

}
