package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.impl.Chunks;

import java.util.Objects;

/**
 * Base of the aggregations: the field, the data types and the function; the chunks hold the
 * aggregated data type.
 */
public abstract class AAggregation implements IAggregation {

	private static final long serialVersionUID = 1L;

	/** The function */
	protected final IAggregationFunction function;

	/** The aggregated field */
	protected final String fieldName;

	/** The data type of the input values */
	protected final int inputDataType;

	/** The data type of the aggregates */
	protected final int aggregatedDataType;

	/**
	 * @param function the function
	 * @param fieldName the aggregated field
	 * @param inputDataType the data type of the input values
	 * @param aggregatedDataType the data type of the aggregates
	 */
	protected AAggregation(IAggregationFunction function, String fieldName, int inputDataType, int aggregatedDataType) {
		this.function = function;
		this.fieldName = fieldName;
		this.inputDataType = inputDataType;
		this.aggregatedDataType = aggregatedDataType;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public int getInputDataType() {
		return inputDataType;
	}

	@Override
	public int getAggregatedDataType() {
		return aggregatedDataType;
	}

	@Override
	public IAggregationFunction getAggregationFunction() {
		return function;
	}

	@Override
	public IChunk<?> createChunk(int capacity) {
		// The chunks hold the aggregated data type, not the input one: a SUM over int values gets
		// long chunks.
		return Chunks.allocator(true).allocateChunk(aggregatedDataType, capacity);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		// The aggregated data type is left out, since each shown subclass derives it from the
		// function and the input data type. Field names may be null, as CopyFunction passes.
		final AAggregation other = (AAggregation) obj;
		return Objects.equals(function.key(), other.function.key())
				&& Objects.equals(fieldName, other.fieldName)
				&& inputDataType == other.inputDataType;
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals.
		return Objects.hash(function.key(), fieldName, inputDataType);
	}

	@Override
	public String toString() {
		return function.key() + "(" + fieldName + ")";
	}
}
