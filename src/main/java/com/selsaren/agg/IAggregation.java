package com.selsaren.agg;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IChunkFactory;

import java.io.Serializable;

/**
 * An aggregation function applied to one field of one input data type. It creates the chunks of
 * the aggregates and binds sources to them.
 */
public interface IAggregation extends IChunkFactory, Serializable {

	/**
	 * @return the name of the aggregated field
	 */
	String getFieldName();

	/**
	 * @return the data type of the values aggregated
	 */
	int getInputDataType();

	/**
	 * @return the data type of the aggregates
	 */
	int getAggregatedDataType();

	/**
	 * @return the function this aggregation applies
	 */
	IAggregationFunction getAggregationFunction();

	/**
	 * Binds a source of input values (of the input data type) to a destination of aggregates.
	 *
	 * @param source the input values
	 * @param destination the aggregates
	 * @return the binding
	 */
	IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination);

	/**
	 * Binds a source of aggregates to a destination of aggregates, to merge aggregates.
	 *
	 * @param source aggregates
	 * @param destination the aggregates merged into
	 * @return the binding
	 */
	IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination);

}
