package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.logging.impl.ATiming;

/**
 * Base of the timings recorded for one registered continuous query each time an epoch is
 * published: which query it was, and (through {@link ATiming}) on which epoch.
 * <p>
 * Continuous query timings are always real time timings.
 */
public abstract class AContinuousQueryTiming extends ATiming {

	/** Identifier (name) of the continuous query */
	protected String queryId;

	/** Constructor */
	protected AContinuousQueryTiming() {
		// Set in the base constructor, so every subclass timing is real time without setting it
		// itself.
		this.realtime = true;
	}

	/**
	 * @return the identifier of the continuous query
	 */
	public String getQueryId() {
		return queryId;
	}

	/**
	 * Sets the identifier of the continuous query
	 *
	 * @param queryId the identifier (name) of the query
	 */
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	@Override
	public String toString() {
		// type and epochId come from ATiming.
		return getClass().getSimpleName() + " [type=" + type + ", queryId=" + queryId + ", epochId=" + epochId + "]";
	}

}
