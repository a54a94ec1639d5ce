package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.syvirel.biz.pivot.agg.IAggregateManager;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Allocates the rows of an aggregate store: a freed row is reused before the store grows.
 */
public class AggregateManager implements IAggregateManager {

	/** The aggregates. */
	protected final AggregateStore aggregates;

	/** Copies and aggregates rows of the store into rows of the store. */
	protected final IAggregationBinding selfBinding;

	/** The freed rows. */
	protected final TIntArrayList freeSlots = new TIntArrayList();

	/** The number of rows allocated so far (freed ones included). */
	protected int size = 0;

	/**
	 * Builds a manager.
	 *
	 * @param measures the measures of the aggregates
	 * @param isTransient whether the store is transient
	 * @param vectorBlockSize the size of the blocks of the vector measures
	 * @param vectorsCompactLimit the ratio of free space under which vector blocks are compacted
	 */
	public AggregateManager(Collection<? extends IAggregatedMeasure<?, ?>> measures, boolean isTransient, int vectorBlockSize,
			double vectorsCompactLimit) {
		// The measures are copied into a new list before the store is built.
		this.aggregates = new AggregateStore(new ArrayList<>(measures), AggregateStore.DEFAULT_CHUNK_SIZE, isTransient,
				vectorBlockSize, vectorsCompactLimit);
		// Binds the store to itself, so copy and aggregate move values between rows of this one
		// store.
		this.selfBinding = aggregates.bindAggregates(aggregates);
	}

	@Override
	public IAggregateStore getAggregates() {
		return aggregates;
	}

	@Override
	public synchronized int allocate() {
		if (!freeSlots.isEmpty()) {
			// The most recently freed row is reused first, and the store only grows when no row is
			// free.
			return freeSlots.removeAt(freeSlots.size() - 1);
		}
		// Slot numbers run from 0 to size - 1. For example, with size 4 the new slot is 4, and the
		// store is made to hold 5 rows.
		final int slot = size++;
		aggregates.ensureCapacity(size);
		return slot;
	}

	@Override
	public synchronized void free(int slot) {
		// The row's values are released before the slot is listed for reuse. Each call lists the
		// slot once, so a slot must be freed only once.
		aggregates.freeRow(slot);
		freeSlots.add(slot);
	}

	@Override
	public synchronized void clear() {
		// Frees every row up to size, including rows that were already freed.
		for (int slot = 0; slot < size; slot++) {
			aggregates.freeRow(slot);
		}
		// After the reset, numbering restarts from slot 0.
		freeSlots.resetQuick();
		size = 0;
	}

	@Override
	public void copy(int from, int to) {
		selfBinding.copy(from, to);
	}

	@Override
	public void copy(int[] mapping, int length) {
		selfBinding.copy(mapping, length);
	}

	@Override
	public void aggregate(int from, int to) {
		selfBinding.aggregate(from, to);
	}

	@Override
	public void aggregate(int[] mapping, int length) {
		selfBinding.aggregate(mapping, length);
	}

	@Override
	public void disaggregate(int from, int to) {
		selfBinding.disaggregate(from, to);
	}
}
