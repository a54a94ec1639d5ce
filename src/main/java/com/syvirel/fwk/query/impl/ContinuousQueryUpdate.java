package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;

/**
 * A change of the result of a continuous query.
 *
 * @param <ResultType> the type of the result
 */
public class ContinuousQueryUpdate<ResultType> implements IContinuousQueryUpdate<ResultType> {

	protected final IContinuousQuery<ResultType, ?> continuousQuery;

	protected final Object event;

	protected final ResultType added;

	protected final ResultType removed;

	public ContinuousQueryUpdate(IContinuousQuery<ResultType, ?> continuousQuery, Object event, ResultType added, ResultType removed) {
		// No argument is checked, so any may be null. The added and removed results are kept as
		// given, not copied.
		this.continuousQuery = continuousQuery;
		this.event = event;
		this.added = added;
		this.removed = removed;
	}

	@Override
	public IContinuousQuery<ResultType, ?> getContinuousQuery() {
		return continuousQuery;
	}

	@Override
	public Object getEvent() {
		return event;
	}

	@Override
	public ResultType getAdded() {
		return added;
	}

	@Override
	public ResultType getRemoved() {
		return removed;
	}

	@Override
	public String toString() {
		// Only the query's name is printed, and a null query prints "null" instead of throwing.
		return getClass().getSimpleName() + "[query=" + (continuousQuery == null ? null : continuousQuery.getName())
				+ ", event=" + event + ", added=" + added + ", removed=" + removed + "]";
	}

}
