package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.multiversion.IEpoch;

/**
 * Interface for listeners of a stream of events
 * 
 */
public interface IStreamListener {
	/**
	 * Declares that the event was enqueued for processing. If you need some computation to be made on the stream to
	 * know if the event should be enqueued, use this method.
	 *
	 * @param stream
	 * 		stream that pushed the event
	 * @param event
	 * 		event to push
	 * @param epoch
	 * 		snapshot of version currently being computed
	 * @return true if the event is processed asynchronously, false otherwise
	 */
	<EventType> boolean onEvent(IStream<EventType> stream, EventType event, IEpoch epoch);
}
