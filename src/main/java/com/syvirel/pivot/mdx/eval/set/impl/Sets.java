package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.Collections;
import java.util.List;

/**
 * Builds sets of tuples.
 */
public class Sets {

	private Sets() {
	}

	/**
	 * @param tuple a tuple
	 * @return the set holding only that tuple
	 */
	public static IIndexedSet singletonSet(ITuple tuple) {
		// The set takes its hierarchies from the tuple itself.
		return new IndexedSet(dimensionalityOf(tuple), Collections.singletonList(tuple));
	}

	/**
	 * @param dimensionality hierarchies of the tuples
	 * @param tuples the tuples, in order
	 * @return the set of those tuples
	 */
	public static IIndexedSet createSet(IHasDimensionality dimensionality, List<? extends ITuple> tuples) {
		return new IndexedSet(dimensionality, tuples);
	}

	/**
	 * @param dimensionality hierarchies of the tuples
	 * @return an empty set
	 */
	public static IIndexedSet emptySet(IHasDimensionality dimensionality) {
		return new IndexedSet(dimensionality, Collections.<ITuple> emptyList());
	}

	/**
	 * @param tuple a tuple
	 * @return its hierarchies, fixed now
	 */
	public static IHasDimensionality dimensionalityOf(ITuple tuple) {
		// The hierarchies are read into an array once. The result no longer consults the tuple.
		final IMdxHierarchy[] h = new IMdxHierarchy[tuple.getHierarchyCount()];
		for (int i = 0; i < h.length; i++) {
			h[i] = tuple.getHierarchy(i);
		}
		return dimensionality(h);
	}

	/**
	 * @param hierarchies hierarchies
	 * @return the dimensionality made of those hierarchies
	 */
	public static IHasDimensionality dimensionality(final IMdxHierarchy... hierarchies) {
		// The returned dimensionality reads the given array directly. An array passed in, rather
		// than varargs, stays shared with the caller.
		return new IHasDimensionality() {
			@Override
			public int getHierarchyCount() {
				return hierarchies.length;
			}

			@Override
			public IMdxHierarchy getHierarchy(int index) {
				return hierarchies[index];
			}

			@Override
			public String toString() {
				return java.util.Arrays.toString(hierarchies);
			}
		};
	}

	/**
	 * @param a a dimensionality
	 * @param b another
	 * @return true if both have the same hierarchies in the same order
	 */
	public static boolean sameDimensionality(IHasDimensionality a, IHasDimensionality b) {
		// The counts are compared first so that the loop can index both safely. Two empty
		// dimensionalities are equal.
		if (a.getHierarchyCount() != b.getHierarchyCount()) {
			return false;
		}
		for (int i = 0; i < a.getHierarchyCount(); i++) {
			// Hierarchies are matched by ordinal, not by identity.
			if (a.getHierarchy(i).getOrdinal() != b.getHierarchy(i).getOrdinal()) {
				return false;
			}
		}
		return true;
	}

}
