package com.selsaren.trove.impl;

import com.selsaren.trove.QIntList;

import gnu.trove.list.array.TIntArrayList;

/**
 * Array backed {@link QIntList}.
 */
public class QIntArrayList extends TIntArrayList implements QIntList {

	private static final long serialVersionUID = 1L;

	public QIntArrayList() {
		super();
	}

	/**
	 * @param capacity the initial capacity
	 */
	public QIntArrayList(int capacity) {
		// Only presizes the backing array; the list still starts empty.
		super(capacity);
	}

}
