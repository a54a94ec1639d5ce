package com.selsaren.agg;

import com.syvirel.fwk.types.IPluginValue;

/**
 * An aggregation function (SUM, COUNT ...), found in the Registry under its key.
 */
public interface IAggregationFunction extends IPluginValue {

	/**
	 * @param fieldName the name of the aggregated field
	 * @param inputDataType the data type of the values aggregated
	 * @return the aggregation of that field
	 */
	IAggregation createAggregation(String fieldName, int inputDataType);

}
