/*
 * Pairs a point dictionary with an aggregate store so aggregators can reach both through one
 * object. Capacity changes go to the aggregate store only.
 */
package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;

/**
 * Implementation of {@link IPointAggregateStore}
 *
 */
public class PointAggregateStore implements IPointAggregateStore {

	final IFixedLengthIntegerArrayDictionary points;
	final IAggregateStore aggregates;

	public PointAggregateStore(IFixedLengthIntegerArrayDictionary pointIndex,
			IAggregateStore aggregates) {
		this.points = pointIndex;
		this.aggregates = aggregates;
	}

	public void ensureCapacity(int capacity){
		this.aggregates.ensureCapacity(capacity);
	}

	/**
	 * Size is the point dictionary's count, not the aggregate store's capacity.
	 */
	public int size(){
		return this.points.size();
	}

	@Override
	public IFixedLengthIntegerArrayDictionary getPoints() {
		return points;
	}

	@Override
	public IAggregateStore getAggregates() {
		return aggregates;
	}

}
