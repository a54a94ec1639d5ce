package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.impl.FutureValue;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Abstract synchronous implementation of an {@link IAggregatesContinuousHandler}
 *
 */
public abstract class AAggregatesContinuousHandler<EventType> extends AAsyncAggregatesContinuousHandler<EventType> {

	private static final long serialVersionUID = 5400L;

	public AAggregatesContinuousHandler(IActivePivotVersion pivot) {
		super(pivot);
	}

	@Override
	public Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location, EventType event) {
		final IImpact impact = computeImpact(location, event);
        return new FutureValue<>(impact);
	}

	/**
	 * Compute the impact on the cube.
	 * 
	 * @param location the location to expand
	 * @param event the event to compute the impact of
	 * 
	 * @return impact on IActivePivot
	 */
	public abstract IImpact computeImpact(ILocation location, EventType event);

}
