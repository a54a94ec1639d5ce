/*
 * Names the monitored steps of event processing and gives each a readable label through toString.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * Monitored steps of data events processing, from impacts computation
 * to updates publication.
 */
public enum ProcessingStepTiming {
	COMPUTE_IMPACTS,
	QUERY_EVALUATION,
	PLAN_RETRIEVALS,
	PUBLICATION,
	EVENT;

	@Override
	public String toString() {
		switch (this) {
		case COMPUTE_IMPACTS:
			return "impact computation time";
		case QUERY_EVALUATION:
			return "evaluation time";
		case PUBLICATION:
			return "update publication time";
		case EVENT:
			return "total event processing time";
		case PLAN_RETRIEVALS:
			return "retrieval planning time";

		// Unreachable for the five constants; a constant added without a case would throw here
		// whenever it is printed.
		default:
			throw new IllegalArgumentException("Not supported enum: " + this);
		}
	}
}
