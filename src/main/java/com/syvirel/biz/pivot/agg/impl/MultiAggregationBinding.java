/*
 * Forwards each copy, aggregate and disaggregate call to a fixed array of bindings, in array
 * order, so several aggregation bindings act as one. The int[] mapping forms pass the same pair
 * array and length to every binding.
 */
package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;

import java.util.Collection;

/**
 * Object that performs aggregation on multiple bindings.
 */
public class MultiAggregationBinding implements IAggregationBinding {

	/**List of aggregation bindings */
	protected final IAggregationBinding[] bindings;

	/**
	 * Constructor
	 * @param bindings the bindings to delegate to
	 */
	public MultiAggregationBinding(IAggregationBinding[] bindings){
		this.bindings = bindings;
	}

	public MultiAggregationBinding(Collection<? extends IAggregationBinding> bindings){
		// The collection is copied into an array sized to it, so later changes to the collection
		// don't reach this binding.
		this.bindings = bindings.toArray(new IAggregationBinding[bindings.size()]);
	}

	@Override
	public void copy(int from, int to) {
		final IAggregationBinding[] bindings = this.bindings;
		final int n = bindings.length;
		for(int b=0;b<n;b++){
			bindings[b].copy(from, to);
		}
	}

	@Override
	public void copy(int[] mapping, int length) {
		final IAggregationBinding[] bindings = this.bindings;
		final int n = bindings.length;
		for(int b=0;b<n;b++){
			bindings[b].copy(mapping, length);
		}
	}

	@Override
	public void aggregate(int from, int to) {
		final IAggregationBinding[] bindings = this.bindings;
		final int n = bindings.length;
		for(int b=0;b<n;b++){
			bindings[b].aggregate(from, to);
		}
	}

	@Override
	public void aggregate(int[] mapping, int length) {
		final IAggregationBinding[] bindings = this.bindings;
		final int n = bindings.length;
		for(int b=0;b<n;b++){
			bindings[b].aggregate(mapping, length);
		}
	}

	@Override
	public void disaggregate(int from, int to) {
		final IAggregationBinding[] bindings = this.bindings;
		final int n = bindings.length;
		// Disaggregation has no batched form here; it too goes to each binding in array order.
		for(int b=0;b<n;b++){
			bindings[b].disaggregate(from, to);
		}
	}

}
