package com.syvirel.biz.pivot.postprocessing;

import com.selsaren.agg.IAggregationFunction;

/**
 * <p>
 * Linear post processors are post processors that behave in the same way
 * regardless as if the post processor is applied at a leaf or intermediate
 * node.
 * </p>
 */
public interface ILinearPostProcessor<OutputType> extends IPostProcessor<OutputType> {

	/**
	 * Gets the aggregation function to be used during the aggregation of the
	 * already applied post processing of children aggregates.
	 * 
	 * @return The aggregation function for the post processor
	 */
	IAggregationFunction getAggregationFunction();

	/**
	 * Gets the type compatible with the aggregation provider used
	 * to retrieve the post processor output.
	 * 
	 * @return The type code
	 */
	int getDataType();
}
