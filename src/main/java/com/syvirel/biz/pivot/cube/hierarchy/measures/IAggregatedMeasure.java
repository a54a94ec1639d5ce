package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.agg.IAggregation;
import com.syvirel.fwk.IProperty;

/**
 * Aggregated measure description
 * 
 * @param <InputType> the type of data to be aggregated
 * @param <AggregatedType> the type of the result of the aggregation
 */
public interface IAggregatedMeasure<InputType, AggregatedType> extends IMeasureMember {

	/**
	 * @return the name of the field containing the input values.
	 */
	String getFieldName();

	/**
	 * @return the aggregation function to be computed
	 */
	IAggregation getAggregation();

	/**
	 * Returns the property of the measure
	 * @return the property of the measure
	 */
	IProperty getProperty();
	
}
