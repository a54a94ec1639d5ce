/*
 * Declares a concurrent map keyed by eviction-cache entries, whose values can read and reset their
 * own key and report their size and whether they may be evicted.
 */
package com.syvirel.biz.pivot.query.aggregates;

import java.util.concurrent.ConcurrentMap;

public interface IEvictionConcurrentMap<K extends IEvictionCache.IEvictionCacheEntry, V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>> extends ConcurrentMap<K, V> {
	interface IEvictionConcurrentMapValue<T> {
		T getKey();
		void setKey(T key);

		boolean isEvictable();

		int getSize();
	}
}
