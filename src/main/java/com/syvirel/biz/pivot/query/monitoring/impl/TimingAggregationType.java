package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * Enumeration for the type of aggregation of timing on which is based a {@link TopKResultHolder} result.
 */
public enum TimingAggregationType {
	/** Type for the most recent timing */
	LATEST,
	/** Type for the average of all timings */
	AVG;

	@Override
	public String toString() {
		// Lowercase labels are used for the text form. A constant added without a case here
		// throws.
		switch (this) {
			case LATEST:
				return "latest";
			case AVG:
				return "avg";
			default:
				throw new IllegalArgumentException("Not supported enum: " + this);
		}
	}
}
