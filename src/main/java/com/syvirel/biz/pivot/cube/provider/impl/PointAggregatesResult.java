/*
 * Merges partial query results, each a dictionary of integer-array points plus a matching
 * aggregate store, into one result while several threads contribute. The thread that wins the
 * atomic flag merges its own contribution and then drains what others queued; the rest only
 * enqueue and return. The first contribution merged becomes the result objects themselves, and
 * later ones are folded into it point by point. complete() drains leftovers and must be called
 * only once no thread is still contributing, after which the getters give the merged result.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A query result contribution accumulator.
 */
public class PointAggregatesResult {
	
	/** Mutex. */
	protected final AtomicBoolean lock = new AtomicBoolean();
	
	/** Contribution queue. */
	protected final ConcurrentLinkedQueue<IPair<IntegerArrayDictionary,IAggregateStore>> queue = new ConcurrentLinkedQueue<>();

	/** Result point dictionary. */
	protected volatile IntegerArrayDictionary resultPointDictionary;
	
	/** Result aggregate store. */
	protected volatile IAggregateStore resultAggregateStore;
	
	/**
	 * Contributes one result.
	 * @param pointDictionary  the point dictionary of the contribution
	 * @param agggegates  the aggregates of the contribution
	 */
	public void contribute(IntegerArrayDictionary pointDictionary, IAggregateStore agggegates) {
		// Null or empty dictionaries are dropped here, so they can never become the adopted
		// result.
		if (null != pointDictionary && pointDictionary.size() > 0) {
			if (lock.compareAndSet(false, true)) {
				try {
					doContribute(pointDictionary, agggegates);
					
					IPair<IntegerArrayDictionary,IAggregateStore> contrib = null;
					// Picks up contributions that other threads queued while this thread held the
					// flag.
					while (null != (contrib = queue.poll())) {
						doContribute(contrib.getLeft(), contrib.getRight());
					}
				} finally {
					lock.set(false);
				}
			} else {
				// Another thread is merging, so this contribution waits for the flag holder or for
				// complete() to merge it.
				queue.offer(new Pair<>(pointDictionary, agggegates));
			}
		}
	}
	
	/**
	 * Completes the query processing.
	 */
	public void complete() {
		if (lock.compareAndSet(false, true)) {
			try {
				IPair<IntegerArrayDictionary,IAggregateStore> contrib = null;
				while (null != (contrib = queue.poll())) {
					doContribute(contrib.getLeft(), contrib.getRight());
				}
			} finally {
				lock.set(false);
			}
		} else {
			// The flag being held means a contribution is still in progress, so completing now
			// could miss its data.
			throw new IllegalStateException("Completing an aggregation should only occur when noone is contributing to it anymore");
		}
	}
	
	protected void doContribute(IntegerArrayDictionary pointDictionary, IAggregateStore aggegates) {
		if (resultPointDictionary != null && resultAggregateStore != null) {
			final IAggregationBinding binding = resultAggregateStore.bindAggregates(aggegates);
			final int otherPointDicSize = pointDictionary.size();
			for (int i = 0; i < otherPointDicSize; ++i) {
				final int[] p = (int[]) pointDictionary.read(i);
				final int currentSize = resultPointDictionary.size();
				final int projectionRow = resultPointDictionary.map(p);
				// map(p) gives the row of p, adding p when absent, so a row at or past the size
				// taken just before means p is new: with rows 0 to 2 present, a new point maps to
				// 3, capacity grows to 4 and its values are copied rather than aggregated.
				if (projectionRow < currentSize) {
					// Result already exists, aggregate
					binding.aggregate(i, projectionRow);
				} else {
					// New result, allocate capacity and copy value
					resultAggregateStore.ensureCapacity(projectionRow + 1);
					binding.copy(i, projectionRow);
				}
			}
		} else {
			// The first contribution is kept by reference and every later one is aggregated into
			// these same objects.
			resultPointDictionary = pointDictionary;
			resultAggregateStore = aggegates;
		}
	}
	
	public IntegerArrayDictionary getPointDictionary() {
		return resultPointDictionary;
	}
	
	public IAggregateStore getAggregateStore() {
		return resultAggregateStore;
	}
}
