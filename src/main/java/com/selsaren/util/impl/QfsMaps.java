package com.selsaren.util.impl;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Helpers for concurrent maps of maps.
 */
public class QfsMaps {

	private QfsMaps() {}

	/**
	 * Puts a value in the inner map of the given key, creating that inner map if needed.
	 *
	 * @param key the key of the inner map
	 * @param innerKey the key of the value in the inner map
	 * @param value the value
	 * @param map the map of maps
	 * @param factory creates an inner map
	 * @return the value previously held in the inner map, or null
	 */
	public static <K, IK, V> V put(
			K key,
			IK innerKey,
			V value,
			ConcurrentMap<K, ConcurrentMap<IK, V>> map,
			Supplier<? extends ConcurrentMap<IK, V>> factory) {
		@SuppressWarnings("unchecked")
		final V[] previous = (V[]) new Object[1];
		// compute is atomic on the key, so a concurrent removal of the emptied inner map cannot
		// drop the value being put.
		map.compute(key, (k, inner) -> {
			// The factory runs only when the key has no inner map, including one just removed by a
			// concurrent remove.
			final ConcurrentMap<IK, V> m = inner != null ? inner : factory.get();
			previous[0] = m.put(innerKey, value);
			return m;
		});
		return previous[0];
	}

	/**
	 * Removes a value from the inner map of the given key. An inner map left empty is removed.
	 *
	 * @param key the key of the inner map
	 * @param innerKey the key of the value in the inner map
	 * @param map the map of maps
	 * @return the removed value, or null
	 */
	public static <K, IK, V> V remove(K key, IK innerKey, ConcurrentMap<K, ConcurrentMap<IK, V>> map) {
		@SuppressWarnings("unchecked")
		final V[] previous = (V[]) new Object[1];
		map.computeIfPresent(key, (k, inner) -> {
			// Emptying the inner map and dropping it happen in one atomic step; returning null
			// removes the key.
			previous[0] = inner.remove(innerKey);
			return inner.isEmpty() ? null : inner;
		});
		return previous[0];
	}

}
