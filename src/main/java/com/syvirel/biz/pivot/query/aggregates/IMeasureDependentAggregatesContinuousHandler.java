package com.syvirel.biz.pivot.query.aggregates;

/**
 * A handler with a dependency to a measure used as a sub cube to receive update from the upper pivot.
 * e.g. auto contributor.
 * 
 */
public interface IMeasureDependentAggregatesContinuousHandler<EventType> extends IAggregatesContinuousHandler<EventType> {

	/** The property of a measure that make it reacts as if has a contributor. */
	String DEPENDS_ON_MEASURE_PROPERTY = "continuousQueryHandlerMeasure";
}
