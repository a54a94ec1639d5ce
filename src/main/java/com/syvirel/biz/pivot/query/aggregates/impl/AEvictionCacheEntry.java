package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IEvictionCache;

/**
 * An entry of an eviction cache that does not track its size.
 *
 * The entry keeps links to its previous and next entries.
 */
public abstract class AEvictionCacheEntry implements IEvictionCache.IEvictionCacheEntry {

	/**
	 * Links of the doubly linked eviction list; this class only stores them, and keeping both
	 * directions consistent is up to the caller.
	 */
	protected IEvictionCache.IEvictionCacheEntry previousEntry;
	protected IEvictionCache.IEvictionCacheEntry nextEntry;

	@Override
	public IEvictionCache.IEvictionCacheEntry getPreviousEntry() {
		return previousEntry;
	}

	@Override
	public void setPreviousEntry(IEvictionCache.IEvictionCacheEntry previousEntry) {
		this.previousEntry = previousEntry;
	}

	@Override
	public IEvictionCache.IEvictionCacheEntry getNextEntry() {
		return nextEntry;
	}

	@Override
	public void setNextEntry(IEvictionCache.IEvictionCacheEntry nextEntry) {
		this.nextEntry = nextEntry;
	}

	/**
	 * We do not need the size of this entry
	 */
	@Override
	public int getEntrySize() {
		// Always 0, and setEntrySize discards its argument, so any size-based accounting over
		// these entries counts them as zero.
		return 0;
	}

	@Override
	public void setEntrySize(int size) {
		// We do not need the size of this entry
	}
}
