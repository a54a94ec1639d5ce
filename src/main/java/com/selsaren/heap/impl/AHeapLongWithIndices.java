package com.selsaren.heap.impl;

import java.util.Arrays;

/**
 * Binary heap of long values, each one paired with an int index given when it is added. The
 * order of the heap is given by {@link #before(long, long)}.
 */
public abstract class AHeapLongWithIndices {

	/** The values, as a binary heap */
	protected long[] values;

	/** The index paired with each value */
	protected int[] indices;

	/** The number of values */
	protected int size = 0;

	/**
	 * @param initialCapacity the number of values the heap holds before growing
	 */
	protected AHeapLongWithIndices(int initialCapacity) {
		// At least one, so doubling the capacity never stays at zero.
		final int capacity = Math.max(1, initialCapacity);
		this.values = new long[capacity];
		this.indices = new int[capacity];
	}

	/**
	 * @return true if a must be closer to the top of the heap than b
	 */
	protected abstract boolean before(long a, long b);

	/**
	 * @return the number of values
	 */
	public int size() {
		return size;
	}

	/**
	 * Adds a value.
	 *
	 * @param value the value
	 * @param index the index paired with the value
	 */
	public void add(long value, int index) {
		if (size == values.length) {
			// The capacity doubles when full: 8 becomes 16.
			values = Arrays.copyOf(values, size << 1);
			indices = Arrays.copyOf(indices, size << 1);
		}
		int i = size++;
		// Sift up
		while (i > 0) {
			// The parent of i is (i - 1) / 2, its children 2i + 1 and 2i + 2: position 5 has
			// parent 2.
			final int parent = (i - 1) >>> 1;
			// A value equal to its parent stops the climb.
			if (!before(value, values[parent])) {
				break;
			}
			// The hole moves up instead of swapping; the new value is written once, where the hole
			// stops.
			values[i] = values[parent];
			indices[i] = indices[parent];
			i = parent;
		}
		values[i] = value;
		indices[i] = index;
	}

	/**
	 * @return the value on top of the heap
	 * @throws IllegalStateException if the heap is empty
	 */
	public long peek() {
		checkNotEmpty();
		return values[0];
	}

	/**
	 * @return the index paired with the value on top of the heap
	 * @throws IllegalStateException if the heap is empty
	 */
	public int peekIndex() {
		checkNotEmpty();
		return indices[0];
	}

	/**
	 * Removes the value on top of the heap.
	 *
	 * @return the removed value
	 * @throws IllegalStateException if the heap is empty
	 */
	public long poll() {
		checkNotEmpty();
		final long top = values[0];
		// The last value is taken out and sifted down from the root into the hole left by the top.
		final int last = --size;
		if (last > 0) {
			final long value = values[last];
			final int index = indices[last];
			int i = 0;
			// Sift down
			while (true) {
				int child = (i << 1) + 1;
				// Positions from last on are no longer in the heap.
				if (child >= last) {
					break;
				}
				// Picks the child that must be higher; on a tie, the left one.
				if (child + 1 < last && before(values[child + 1], values[child])) {
					child++;
				}
				if (!before(values[child], value)) {
					break;
				}
				values[i] = values[child];
				indices[i] = indices[child];
				i = child;
			}
			values[i] = value;
			indices[i] = index;
		}
		// The removed index is not returned: read it with peekIndex before polling.
		return top;
	}

	protected void checkNotEmpty() {
		if (size == 0) {
			throw new IllegalStateException("The heap is empty.");
		}
	}

}
