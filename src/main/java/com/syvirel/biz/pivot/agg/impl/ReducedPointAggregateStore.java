package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;

/**
 * This aggregate store is used as output of aggregators when a store is linked to a reducer
 * as reduction already perform the indexing and IFixedLengthIntegerArrayDictionary.transfer
 * as a consequence is not necessary anymore.
 */
public class ReducedPointAggregateStore implements IPointAggregateStore {

	/**
	 * The index is used as given; no coordinates are transferred into it.
	 */
	final IFixedLengthIntegerArrayDictionary pointIndex;
	final IAggregateStore aggregates;

	public ReducedPointAggregateStore(IFixedLengthIntegerArrayDictionary pointIndex,
			IAggregateStore aggregates) {
		this.pointIndex = pointIndex;
		this.aggregates = aggregates;
	}

	/**
	 * Same delegation as PointAggregateStore: only the aggregates are resized.
	 */
	public void ensureCapacity(int capacity){
		this.aggregates.ensureCapacity(capacity);
	}

	@Override
	public IFixedLengthIntegerArrayDictionary getPoints() {
		return pointIndex;
	}

	@Override
	public IAggregateStore getAggregates() {
		return aggregates;
	}

}
