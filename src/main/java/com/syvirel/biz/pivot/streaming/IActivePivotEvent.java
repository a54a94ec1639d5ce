package com.syvirel.biz.pivot.streaming;

import com.syvirel.tech.streaming.IStreamEvent;

/**
 * Event of a stream on a cube: it tells the epoch it comes from and the query it answers.
 */
public interface IActivePivotEvent extends IStreamEvent {

	/** @return the epoch of the cube the event comes from */
	long getEpoch();

	/** @return the id of the query the event answers (null: every query of the stream) */
	String getQueryId();
}
