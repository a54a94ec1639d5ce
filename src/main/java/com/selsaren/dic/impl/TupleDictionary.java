package com.selsaren.dic.impl;

import java.util.Arrays;

/**
 * {@link Dictionary} whose keys are tuples: two tuples are the same key when they hold equal
 * elements in the same order.
 */
public class TupleDictionary extends Dictionary<Object[]> {

	private static final long serialVersionUID = 1L;

	/** Creates an empty tuple dictionary */
	public TupleDictionary() {
		super();
	}

	@Override
	public int hashCode(Object[] key) {
		int h = Arrays.hashCode(key);
		// Mixes the high bits of Arrays.hashCode into the low ones.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		return h;
	}

	@Override
	protected boolean equals(Object[] recorded, Object[] key) {
		// Elements are compared with equals, in order; elements that are arrays are compared by
		// reference, not content.
		return Arrays.equals(recorded, key);
	}
}
