package com.syvirel.pivot.mdx.eval.set.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered set of tuples kept in a list, with an index from tuple to position. A tuple given
 * twice keeps its first position in the index but stays twice in the list (MDX sets keep
 * duplicates).
 */
public class IndexedSet implements IIndexedSet {

	protected final IHasDimensionality dimensionality;

	protected final List<ITuple> tuples;

	protected Map<ITuple, Integer> index;

	/**
	 * @param dimensionality hierarchies of the tuples
	 * @param tuples the tuples
	 */
	public IndexedSet(IHasDimensionality dimensionality, List<? extends ITuple> tuples) {
		this.dimensionality = dimensionality;
		// The list is copied and made read-only. This lets asList hand it out and keeps the lazily
		// built index in step with the list.
		this.tuples = Collections.unmodifiableList(new ArrayList<>(tuples));
	}

	@Override
	public int getHierarchyCount() {
		return dimensionality.getHierarchyCount();
	}

	@Override
	public IMdxHierarchy getHierarchy(int i) {
		return dimensionality.getHierarchy(i);
	}

	@Override
	public int size() {
		return tuples.size();
	}

	@Override
	public ITuple get(int i) {
		return tuples.get(i);
	}

	/** @return the tuples */
	public List<ITuple> asList() {
		return tuples;
	}

	@Override
	public synchronized int indexOf(ITuple tuple) {
		if (index == null) {
			// The index is built on the first lookup only. The method is synchronized, so
			// concurrent first calls neither build it twice nor read a half-filled map.
			index = new HashMap<>(tuples.size() * 2);
			// Filling from the end lets earlier positions overwrite later ones, so a duplicate
			// keeps its first position: for [A, B, A], A maps to 0.
			for (int i = tuples.size() - 1; i >= 0; i--) {
				index.put(tuples.get(i), i);
			}
		}
		Integer i = index.get(tuple);
		return i == null ? -1 : i;
	}

	@Override
	public Iterator<ITuple> iterator() {
		return tuples.iterator();
	}

	@Override
	public String toString() {
		return tuples.toString();
	}

}
