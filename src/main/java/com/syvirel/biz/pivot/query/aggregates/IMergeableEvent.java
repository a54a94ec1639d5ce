package com.syvirel.biz.pivot.query.aggregates;

/**
 * Interface to be used for making several merge handlers coexist :
 * one can set this interface with a {@link FilteringOuterMerge} policy so that events pushed on a stream can be
 * merged synchronously, while another handler will have the same type of events pushed to it but while process
 * them asynchronously.
 * <p>
 * We assume here that the merging is purely done inside the queue through a
 * {@link FilteringOuterMerge }, but it can be applied to any steap between
 * {@link IAggregatesContinuousHandler#computeImpactAsync(java.util.concurrent.CountedCompleter, com.syvirel.biz.pivot.ILocation, Object)}
 * and execution of
 * {@link IGetAggregatesContinuousQuery#getAggregates(ILocation, Collection)}.
 * <p>
 * If the event had been registered asynchronously, then it must be reprocessed, or the
 * {@link IGetAggregatesContinuousQuery#getAggregates(ILocation, Collection)} should be put on hold
 * until the final merge is one with a successful treatment of the following event.
 * <p>
 *
 */
public interface IMergeableEvent<T> {
	/**
	 * Merges other into this and returns this event. Implies  that merging is to be done
	 *
	 * @param other
	 * 		event to merge into this event.
	 * @return a new event which is the result of the merged events.
	 */
	T mergeEvents(T other);
}
