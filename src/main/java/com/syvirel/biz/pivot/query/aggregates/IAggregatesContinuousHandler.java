package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Handler computing the {@link IImpact impact} of the events of a {@link #getStreamKey() stream}.
 */
public interface IAggregatesContinuousHandler<EventType> extends IExtendedPluginValue {

	/**
	 * Returns a future that will complete on the {@link IImpact impact of the event}
	 *
	 * @param forkJoinTaskParent
	 * 		fork join task parent for sub-task processing
	 * @param location
	 * 		location for which the impact is computed
	 * @param event
	 * 		event to compute the impact of
	 * @return a future giving out the impacted locations
	 */
	Future<IImpact> computeImpactAsync(CountedCompleter<?> forkJoinTaskParent, ILocation location, EventType event);

	/** @return the key of the stream on which this handler listens. */
	String getStreamKey();

    /** @return an info object that sums up the definition of this handler. */
	IAggregatesContinuousHandlerInfo getInfo();
}
