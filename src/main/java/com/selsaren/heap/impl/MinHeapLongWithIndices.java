package com.selsaren.heap.impl;

/**
 * Heap of long values paired with indices, the smallest value on top.
 */
public class MinHeapLongWithIndices extends AHeapLongWithIndices {

	/**
	 * @param initialCapacity the number of values the heap holds before growing
	 */
	public MinHeapLongWithIndices(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected boolean before(long a, long b) {
		// Strict: equal values are not before each other, so sifting stops on a tie.
		return a < b;
	}

}
