package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Collection;

/**
 * Simple cache to handle entire caching of entries. If a new entry is added,
 * first fetch it from cache to know if it already exists, if not, it is added.
 * 
 *
 */
@SuppressWarnings("javadoc")
public interface IAggregatesCache<V> extends IMonitoredComponent {

	/**
	 * Drops the cached entries; a cache marked by discard() can then be removed from the registry
	 * at this point.
	 */
	void invalidate();
	/**
	 * Return the cache version for the current snapshot
	 *
	 * @return the current cache version
	 */
	long getCacheVersion();
	
	/**
	 * Capacity bounds the total weight of the entries, as passed to putIfAbsent and put, not their
	 * count.
	 */
	int getCapacity();

	// Update capacity
	void setCapacity(int size);

	/**
	 * Return whether the cache is in inclusive mode, i.e. only the selected measures will be cached.
	 * @return true if the cache is in inclusive mode, false otherwise.
	 */
	boolean isIncludeMode();
	/**
	 * Return the {@link Collection} of {@link String} measures which are explicitly cached or not cached.
	 *
	 * @return the collection of measures names
	 */
	Collection<String> getSelectedMeasures();

	/**
	 * Notifies the cache that it can be disgarded at the next invalidation.
	 */
	void discard();
	/**
	 * Return whether or not this aggregate cache can be discarded.  if true, it should be removed from the cache registry.
	 * 
	 * @return true or false if the cache can be discarded
	 */
	boolean isDiscarded();

	/**
	 * Returns the cached value for the key, or null when it is absent.
	 */
	V getValue(IAggregatesCacheKey key);

	/**
	 * Adds the value only when the key has no entry, and returns the value already there if any.
	 * The weight counts against the capacity; allowEviction says whether older entries may be
	 * pushed out to make room.
	 */
	V putIfAbsent(IAggregatesCacheKey key, V value, int weight, boolean allowEviction);

	/**
	 * Replaces the entry for the key, where old is the value expected to be replaced, so its
	 * weight can be released.
	 */
	void put(IAggregatesCacheKey key, V value, int weight, V old);

	/**
	 * Removes the entry whatever its value and returns what was removed.
	 */
	V remove(IAggregatesCacheKey key);

	/**
	 * Removes the entry only if it still maps to the given value, as ConcurrentMap.remove does.
	 */
	boolean remove(IAggregatesCacheKey inputKey, V value);

	/**
	 * Read locks must be paired with releaseReadLock, including on failure, or writers that
	 * invalidate the cache can block.
	 */
	void acquireReadLock();

	void releaseReadLock();

	/**
	 * A key holds the location, the measure and the context values, so the same point under
	 * different contexts gives separate entries.
	 */
	IAggregatesCacheKey createCacheKey(ILocation location, IMeasureMember measure, IContextSnapshot contextValues, IQueryContext queryContext);

	/**
	 * Stores the cache version and stream stamps in the query context so that later lookups can
	 * check against the state seen by this query.
	 */
	void populateQueryCacheContext(IQueryContext queryContext);

	/**
	 * Write entire cache to buffered value writer.
	 * 
	 * @param cellSetWriter
	 * 		factory of the writers the cache entries are written to
	 */
	void writeEntireCache(IBufferedCellSetWriterFactory cellSetWriter);

	/**
	 * Cache keys are also eviction entries, so each key is linked into the eviction list and
	 * carries its own size.
	 */
	interface IAggregatesCacheKey extends IEvictionCache.IEvictionCacheEntry {
		ILocation getLocation();

		IMeasureMember getMeasure();
	}

	/**
	 * Return the number of entries in the cache.
	 * <p>
	 * If the cache is stored in another storage, this method can throw an exception.
	 *
	 * @return the cache size.
	 */
	Integer getNbOfEntries();

	/**
	 * Follows the include mode: when inclusive, only the selected measures are cached, otherwise
	 * the selected measures are left out.
	 */
	boolean shouldCacheMeasure(IMeasureMember measureMember);

	/**
	 * Per-query record of which stream event number and cache version the query ran against.
	 */
	interface IQueryContext {
		void setStamp(IStream<?> stream, long streamNb);

		long getStamp(IStream<?> stream);

		void setCacheVersion(long cacheVersion);

		long getCacheVersion();
	}
}
