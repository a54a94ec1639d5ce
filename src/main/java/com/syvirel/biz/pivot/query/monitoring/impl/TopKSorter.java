package com.syvirel.biz.pivot.query.monitoring.impl;

import com.selsaren.heap.impl.MinHeapLongWithIndices;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-k sorter
 *
 * Maintain a heap to hold the k largest timings so that the operation add(identifier,timing) runs in O(log(k))
 */
public class TopKSorter {
	/** Size of the top. */
	protected final int k;

	/** Heap with the current best */
	protected final MinHeapLongWithIndices heap;

	/** Current best candidates, indexed by their index in the heap */
	protected final TimingWithIdentifier[] elemList;

	/**
	 * Constructor.
	 *
	 * @param k
	 *            Size of the top
	 */
	public TopKSorter(int k) {
		// k sizes both the heap and elemList, so zero or negative values are rejected.
		if (k <= 0) {
			throw new IllegalArgumentException("k must be positive");
		}
		this.k = k;
		this.elemList = new TimingWithIdentifier[k];
		this.heap = new MinHeapLongWithIndices(k);
	}

	/**
	 * Adds a new candidate to the top-k list if its timing large enough compared to the timings of the current top-k candidates.
	 *
	 * @param id
	 *            Identifier of the candidate
	 * @param duration
	 *            Timing of the candidate in ms
	 */
	public void add(String id, long duration) {
		final int s = heap.size();

		// A full top only accepts timings strictly larger than its minimum, so a tie with the
		// smallest kept timing is dropped.
		if (s < k || duration > heap.peek()) {
			int index;
			// The evicted minimum's slot is reused, which keeps heap indices aligned with
			// elemList.
			if (s == k) {
				index = this.heap.peekIndex();
				this.heap.poll();
			} else {
				index = s;
			}

			this.heap.add(duration, index);
			this.elemList[index] = new TimingWithIdentifier(id, duration);
		}
	}

	/**
	 * Getter.
	 *
	 * @return Ordered list of the current best candidates
	 */
	public List<TimingWithIdentifier> getSortedList() {
		final int heapSize = this.heap.size();

		final List<TimingWithIdentifier> list = new ArrayList<>(heapSize);

		for (int i = 0; i < heapSize; ++i) {
			// Polling yields ascending timings, and inserting at the head gives a descending list.
			// This drains the heap, so a second call returns an empty list.
			list.add(0, this.elemList[this.heap.peekIndex()]);
			this.heap.poll();
		}

		return list;
	}
}
