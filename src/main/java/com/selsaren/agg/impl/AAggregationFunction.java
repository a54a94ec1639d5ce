package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationFunction;

import java.io.Serializable;

/**
 * Base of the aggregation functions: a key and a description.
 */
public abstract class AAggregationFunction implements IAggregationFunction, Serializable {

	private static final long serialVersionUID = 1L;

	/** The key of the function */
	protected final String key;

	/**
	 * @param key the key of the function
	 */
	protected AAggregationFunction(String key) {
		this.key = key;
	}

	@Override
	public Object key() {
		// The key identifies the function: aggregations compare and hash on it, so two instances
		// with one key are interchangeable there.
		return key;
	}

	@Override
	public String description() {
		return key + " aggregation function";
	}

	@Override
	public String toString() {
		return key;
	}
}
