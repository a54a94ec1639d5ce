/*
 * Records three durations measured around a continuous-query update, each filled in through its
 * setter, and tags itself with its own timing type so it can be told apart from the snapshot query
 * timings.
 */
package com.syvirel.fwk.logging.impl;

/**
 * Timing for continuous query related timings
 * 
 */
public class AggregatesContinuousQueryTiming extends ATiming {

	public static final String AGGREGATES_CONTINUOUS_QUERY_TIMING_TYPE = "AGGREGATES_CONTINUOUS_QUERY_ENGINE";

	protected long eventDuration;
	protected long updateComputationDuration;
	protected long notificationDuration;

	public AggregatesContinuousQueryTiming() {
		// Writes the constant into the type field inherited from ATiming, so every instance
		// carries the continuous-query type without the caller setting it.
		this.type = AGGREGATES_CONTINUOUS_QUERY_TIMING_TYPE;
	}

	public long getEventDuration() {
		return eventDuration;
	}

	public void setEventDuration(long eventDuration) {
		this.eventDuration = eventDuration;
	}

	public long getUpdateComputationDuration() {
		return updateComputationDuration;
	}

	public void setUpdateComputationDuration(long updateComputationDuration) {
		this.updateComputationDuration = updateComputationDuration;
	}

	public long getNotificationDuration() {
		return notificationDuration;
	}

	public void setNotificationDuration(long notificationDuration) {
		this.notificationDuration = notificationDuration;
	}

}
