package com.selsaren.util;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

/**
 * {@link IIntIntMultiMap} keeping the values of each key in a list, in the order they were put
 * (a value put twice is kept twice).
 */
public class IntIntArrayListMultiMap implements IIntIntMultiMap<TIntList> {

	/** Values per key */
	protected final TIntObjectHashMap<TIntList> map;

	/**
	 * @param noEntryKey the key value that means "no key"
	 */
	public IntIntArrayListMultiMap(int noEntryKey) {
		// Initial capacity 10 and a load factor of 0.5: the table grows once half full, trading
		// memory for shorter probes.
		this.map = new TIntObjectHashMap<>(10, 0.5f, noEntryKey);
	}

	@Override
	public void putValue(int key, int value) {
		// A list is created only on the first value of a key, so every key held has at least one
		// value.
		TIntList values = map.get(key);
		if (values == null) {
			values = new TIntArrayList();
			map.put(key, values);
		}
		values.add(value);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean forEachEntry(TIntObjectProcedure<TIntList> procedure) {
		// The procedure receives the live lists, so changing them changes the map.
		return map.forEachEntry(procedure);
	}

	@Override
	public String toString() {
		return map.toString();
	}

}
