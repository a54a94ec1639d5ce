package com.selsaren.trove.impl;

/**
 * List of the integers 0, 1, ..., size - 1, in that order: the element at each position is the
 * position itself.
 */
public class QIdentityIntList extends QIntArrayList {

	private static final long serialVersionUID = 1L;

	/**
	 * @param size the number of elements
	 */
	public QIdentityIntList(int size) {
		// Capacity is kept at least 1 even for size 0; a negative size adds no elements.
		super(Math.max(size, 1));
		for (int i = 0; i < size; i++) {
			add(i);
		}
	}

}
