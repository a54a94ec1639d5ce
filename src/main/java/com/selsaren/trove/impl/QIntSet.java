package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.set.hash.TIntHashSet;

/**
 * {@link TIntHashSet} with a chosen "no entry" value.
 */
public class QIntSet extends TIntHashSet {

	private static final long serialVersionUID = 1L;

	/**
	 * @param noEntryValue the value that means "no value"
	 */
	public QIntSet(int noEntryValue) {
		super(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}

	/**
	 * @param values the initial values
	 * @param noEntryValue the value that means "no value"
	 */
	public QIntSet(int[] values, int noEntryValue) {
		// Sized for at least values.length elements and never below the default; duplicate values
		// are kept once, and a null array throws.
		super(Math.max(values.length, Constants.DEFAULT_CAPACITY), Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
		addAll(values);
	}

}
