package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IEvictionCache;
import com.syvirel.biz.pivot.query.aggregates.IEvictionConcurrentMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link IEvictionConcurrentMap} concurrent hash map that does not store values
 * which should be tracked by an {@link IEvictionCache}.
 */
public class NoStorageConcurrentMap<K extends IEvictionCache.IEvictionCacheEntry, V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>>
		extends ConcurrentHashMap<K, V>
		implements IEvictionConcurrentMap<K, V> {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public V putIfAbsent(K key, V value) {
		// A value whose getKey() is non-null is tracked by the eviction cache, so it is not
		// stored; the caller gets whatever mapping already exists. A null value fails here with
		// NullPointerException, as ConcurrentHashMap would also reject it.
		if (this.acceptValue(value)) {
			return super.putIfAbsent(key, value);
		} else {
			return super.get(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean replace(K key, V oldValue, V newValue) {
		if (this.acceptValue(newValue)) {
			return super.replace(key, oldValue, newValue);
		} else {
			//If we have asked explicitly for replacement but we are storing nothing,
			//we should just remove.
			return super.remove(key, oldValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	public V replace(K key, V value) {
		if (this.acceptValue(value)) {
			return super.replace(key, value);
		} else {
			//If we have asked explicitly for replacement but we are storing nothing,
			//we should just remove.
			return super.remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public V put(K key, V value) {
		if (this.acceptValue(value)) {
			return super.put(key, value);
		} else {
			//If we have asked explicitly for put but we are storing nothing,
			//we should just remove.
			return super.remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Bulk insertion is refused rather than filtering each value through acceptValue.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param value the value to check
	 * @return whether the value may be stored in this map, i.e. it has no key
	 */
	protected boolean acceptValue(V value) {
		// Only values without a key may be stored.
		return value.getKey() == null;
	}

}
