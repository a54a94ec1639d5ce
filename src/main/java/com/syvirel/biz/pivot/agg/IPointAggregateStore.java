package com.syvirel.biz.pivot.agg;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.pivot.agg.IAggregateStore;

/**
 * Point aggregates.
 * 
 *
 */
public interface IPointAggregateStore {

	/**
	 * @return A dictionary to retrieve elements.
	 */
	IFixedLengthIntegerArrayDictionary getPoints();

	/**
	 * @return the aggregates.
	 */
	IAggregateStore getAggregates();
}
