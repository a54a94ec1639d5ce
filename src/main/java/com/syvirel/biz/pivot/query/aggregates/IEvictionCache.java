package com.syvirel.biz.pivot.query.aggregates;

import java.util.List;

/**
 * Describes a cache which provides LRU+1 eviction functionality and manages its own entries
 *
 */
@SuppressWarnings("javadoc")
public interface IEvictionCache {

	/**
	 * Tries to add the entry to the cache.
	 *
	 * @param newEntry
	 * 		new entry to add
	 * @return whether or not the operation was a success (true) or
	 * if the cache was too small for the entry (false)
	 */
	boolean addNewEntry(IEvictionCacheEntry newEntry);

	/**
	 * Unlinks the entry from the eviction order without evicting others.
	 */
	void remove(IEvictionCacheEntry oldEntry);

	/**
	 * Returns the removed entry to proceed for deletion
	 */
	List<IEvictionCacheEntry> evict();

	/**
	 * Evicts entries, least recently used first, until about clearSize has been freed, and returns
	 * them so the caller can delete them.
	 */
	List<IEvictionCacheEntry> evict(int clearSize);

	/**
	 * Moves the entry to the most recently used end so it is evicted last.
	 */
	void markAccessed(IEvictionCacheEntry entry);

	int getCapacity();

	/**
	 * Entries form a doubly linked list that gives the eviction order, and the cache sets the
	 * links.
	 */
	interface IEvictionCacheEntry {
		void setNextEntry(IEvictionCacheEntry next);

		IEvictionCacheEntry getNextEntry();

		void setPreviousEntry(IEvictionCacheEntry previous);

		IEvictionCacheEntry getPreviousEntry();

		int getEntrySize();

		void setEntrySize(int entrySize);
	}
}
