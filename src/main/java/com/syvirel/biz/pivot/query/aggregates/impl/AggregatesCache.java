package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.ITransientContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IBufferedCellSetWriterFactory;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IEvictionCache;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;
import com.syvirel.biz.pivot.query.IQueryMonitoring;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The aggregates cache of one version of a pivot.
 * <p>
 * Each entry holds the aggregates of one measure at one location, computed under some context
 * values. The entries are weighted (roughly by their number of points) and the total weight is
 * bounded by the capacity: when it is exceeded, the least recently used entries are evicted.
 * <p>
 * While an entry is being computed, the retrieval that computes it is stored in its place, so
 * that concurrent queries wait for it instead of computing the same aggregates again; the
 * retrieval then replaces itself by its result ({@link #put(IAggregatesCacheKey, Object, int, Object)}).
 * <p>
 * Measures that depend on continuous handlers (for instance time dependent post processors) are
 * invalidated by the events of the streams of these handlers: each stream carries a stamp that an
 * event increments, and the stamps seen by a query at its start are part of its cache keys.
 * Entries computed before an event are then never read again and leave the cache through
 * eviction.
 * <p>
 * Readers ({@link #acquireReadLock()}) and the invalidation of the whole cache exclude each other;
 * each invalidation increments the cache version so that the results of queries started before
 * it are not written in the cache.
 *
 * @param <V> the type of the cached values ({@link ICachedAggregates} for the pivots)
 */
public class AggregatesCache<V> implements IAggregatesCache<V> {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(AggregatesCache.class.getName());

	/** Context values that change from one query to another without changing the aggregates */
	protected static final Set<Class<?>> QUERY_SPECIFIC_CONTEXT_VALUES = Collections.unmodifiableSet(
			new LinkedHashSet<>(Arrays.<Class<?>> asList(
					ITransientContextValue.class,
					IQueryMonitoring.class,
					IQueriesTimeLimit.class,
					IMissedPrefetchBehavior.class)));

	/** The cached entries: for each key, the canonical key (the eviction entry) and the value */
	protected final ConcurrentHashMap<IAggregatesCacheKey, Entry<V>> entries = new ConcurrentHashMap<>();

	/** Least recently used order of the entries; guarded by itself */
	protected final LruEvictionCache lru;

	/** Lock between the readers of the cache and its invalidation */
	protected final ReadWriteLock lock = new ReentrantReadWriteLock();

	/** Version of the cache, incremented at each invalidation */
	protected final AtomicLong cacheVersion = new AtomicLong(0L);

	/** True when only the selected measures are cached, false when they are the ones not cached */
	protected final boolean includeMode;

	/** Names of the selected measures */
	protected final Set<String> selectedMeasures;

	/** For each measure name, the streams whose events change its values, ordered by stream key */
	protected final Map<String, IStream<?>[]> measureStreams;

	/** The stamping listener of each stream some measure depends on */
	protected final Map<IStream<?>, StampingStreamListener> streamListeners;

	/** Hits and misses */
	protected final AggregatesCacheStatistics statistics = new AggregatesCacheStatistics();

	/** True once the version owning this cache is obsolete */
	protected volatile boolean discarded = false;

	/**
	 * Constructor.
	 *
	 * @param measures the measures of the pivot
	 * @param handlersDependencies for each measure name, the continuous handlers its values depend
	 *        on
	 * @param streams the streams of the continuous query engine, by stream key
	 * @param description the description of the cache (capacity and selected measures)
	 */
	public AggregatesCache(
			Collection<? extends IMeasureMember> measures,
			Map<String, Set<IAggregatesContinuousHandler<?>>> handlersDependencies,
			Map<String, IStream<?>> streams,
			IAggregatesCacheDescription description) {
		// A missing size gives capacity 0, and a negative one is clamped to 0. With capacity 0,
		// every entry of positive weight is evicted as soon as eviction is allowed.
		final Integer size = description.getSize();
		this.lru = new LruEvictionCache(size == null ? 0 : Math.max(0, size));
		// A null mode counts as exclude mode, so with no selected measures every measure is
		// cached.
		this.includeMode = Boolean.TRUE.equals(description.isIncludeMode());
		final String[] selected = description.getSelectedMeasures();
		this.selectedMeasures = selected == null
				? Collections.<String> emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(selected)));

		final Map<String, IStream<?>[]> measureStreams = new HashMap<>();
		final Map<IStream<?>, StampingStreamListener> listeners = new HashMap<>();
		final Set<String> measureNames = new LinkedHashSet<>();
		for (IMeasureMember measure : measures) {
			measureNames.add(measure.getName());
			// A measure with no handler, or whose handlers resolve to no stream, gets no entry in
			// measureStreams, so its keys carry null stamps.
			final Set<IAggregatesContinuousHandler<?>> handlers = handlersDependencies == null
					? null
					: handlersDependencies.get(measure.getName());
			if (handlers == null || handlers.isEmpty() || streams == null) {
				continue;
			}
			// Keyed by stream key, so that two handlers on the same stream give a single
			// dependency.
			final Map<String, IStream<?>> measureStreamsByKey = new HashMap<>();
			for (IAggregatesContinuousHandler<?> handler : handlers) {
				final String streamKey = handler.getStreamKey();
				final IStream<?> stream = streamKey == null ? null : streams.get(streamKey);
				if (stream != null) {
					measureStreamsByKey.put(streamKey, stream);
				}
			}
			if (!measureStreamsByKey.isEmpty()) {
				// Sorting the stream keys fixes the order of the stamps array, so the keys of two
				// queries on the same measure compare stamp by stamp.
				final List<String> keys = new ArrayList<>(measureStreamsByKey.keySet());
				Collections.sort(keys);
				final IStream<?>[] dependencies = new IStream<?>[keys.size()];
				for (int i = 0; i < dependencies.length; ++i) {
					dependencies[i] = measureStreamsByKey.get(keys.get(i));
					// One listener per stream, shared by all the measures that depend on it.
					listeners.computeIfAbsent(dependencies[i], StampingStreamListener::new);
				}
				measureStreams.put(measure.getName(), dependencies);
			}
		}
		this.measureStreams = measureStreams;
		this.streamListeners = listeners;

		// Unknown names stay in the selection; they only cause a warning.
		for (String name : this.selectedMeasures) {
			if (!measureNames.contains(name) && LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.warning("The measure '" + name + "' selected in the aggregates cache description is not a measure of the pivot.");
			}
		}
	}

	// Configuration

	@Override
	public long getCacheVersion() {
		return cacheVersion.get();
	}

	@Override
	public int getCapacity() {
		synchronized (lru) {
			return lru.getCapacity();
		}
	}

	@Override
	public void setCapacity(int size) {
		final List<IEvictionCache.IEvictionCacheEntry> evicted;
		synchronized (lru) {
			// Shrinking evicts at once, under the same lock, so the map and the list never
			// disagree on which entries exist.
			lru.setCapacity(Math.max(0, size));
			evicted = lru.evict();
			removeEvicted(evicted);
		}
	}

	@Override
	public boolean isIncludeMode() {
		return includeMode;
	}

	@Override
	public Collection<String> getSelectedMeasures() {
		return selectedMeasures;
	}

	@Override
	public boolean shouldCacheMeasure(IMeasureMember measureMember) {
		final boolean selected = selectedMeasures.contains(measureMember.getName());
		// For example, with selection {A}, include mode caches only A and exclude mode caches
		// every measure but A.
		return includeMode ? selected : !selected;
	}

	// Life cycle

	@Override
	public void invalidate() {
		// The write lock waits for every reader that called acquireReadLock, so no reader sees a
		// half-cleared cache.
		lock.writeLock().lock();
		try {
			synchronized (lru) {
				entries.clear();
				lru.clear();
			}
			// Incremented after the clearing; populateQueryCacheContext hands this version to each
			// query.
			cacheVersion.incrementAndGet();
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void discard() {
		// Set before invalidating, so isDiscarded is already true by the time the entries are
		// gone.
		this.discarded = true;
		invalidate();
	}

	@Override
	public boolean isDiscarded() {
		return discarded;
	}

	@Override
	public void acquireReadLock() {
		lock.readLock().lock();
	}

	@Override
	public void releaseReadLock() {
		lock.readLock().unlock();
	}

	// Entries

	@Override
	public V getValue(IAggregatesCacheKey key) {
		// Read outside the lru lock; the map is concurrent, so a miss takes no lock.
		final Entry<V> entry = entries.get(key);
		if (entry == null) {
			statistics.recordCacheMiss();
			return null;
		}
		// The hit is counted and the value returned even when the entry is evicted before it can
		// be marked accessed.
		statistics.recordCacheHit();
		synchronized (lru) {
			// The entry may have been evicted meanwhile: only a linked entry is moved
			if (entries.get(key) == entry) {
				lru.markAccessed(entry.key);
			}
		}
		return entry.value;
	}

	@Override
	public V putIfAbsent(IAggregatesCacheKey key, V value, int weight, boolean allowEviction) {
		synchronized (lru) {
			// Checking and adding under one lock makes the first writer win; later callers get its
			// value and refresh its recency.
			final Entry<V> existing = entries.get(key);
			if (existing != null) {
				lru.markAccessed(existing.key);
				return existing.value;
			}
			addEntry(key, value, weight, allowEviction);
			return null;
		}
	}

	@Override
	public void put(IAggregatesCacheKey key, V value, int weight, V old) {
		synchronized (lru) {
			final Entry<V> existing = entries.get(key);
			if (existing != null) {
				// The entry is replaced only while it still holds the expected old value or
				// already holds this value; both tests are by identity.
				if (existing.value != old && existing.value != value) {
					// Another computation owns the entry now: keep it
					return;
				}
				// The old node is unlinked before the new key is linked, so its weight is not
				// counted twice.
				lru.remove(existing.key);
				entries.remove(key);
			}
			addEntry(key, value, weight, true);
		}
	}

	@Override
	public V remove(IAggregatesCacheKey key) {
		synchronized (lru) {
			final Entry<V> removed = entries.remove(key);
			if (removed == null) {
				return null;
			}
			lru.remove(removed.key);
			return removed.value;
		}
	}

	@Override
	public boolean remove(IAggregatesCacheKey inputKey, V value) {
		synchronized (lru) {
			final Entry<V> existing = entries.get(inputKey);
			// Identity comparison: an equal but distinct value stored by another computation is
			// left in place.
			if (existing == null || existing.value != value) {
				return false;
			}
			entries.remove(inputKey);
			lru.remove(existing.key);
			return true;
		}
	}

	/**
	 * Adds a new entry, the key being absent. Must be called while holding the lock of
	 * {@link #lru}.
	 *
	 * @param key the key
	 * @param value the value
	 * @param weight the weight of the value
	 * @param allowEviction true when least recently used entries may be evicted to make room
	 */
	protected void addEntry(IAggregatesCacheKey key, V value, int weight, boolean allowEviction) {
		// Negative weights count as zero.
		key.setEntrySize(Math.max(0, weight));
		// The map entry is added before linking, so an eviction it triggers can find and remove it
		// like any other.
		entries.put(key, new Entry<>(key, value));
		final boolean full = lru.addNewEntry(key);
		// Eviction empties the list from the tail until the total fits, so it drops the new entry
		// itself when its weight alone exceeds the capacity. When eviction is not allowed, the
		// total may stay above capacity until the next eviction.
		if (full && allowEviction) {
			removeEvicted(lru.evict());
		}
	}

	/**
	 * Removes from the map the entries the eviction list has just dropped. Must be called while
	 * holding the lock of {@link #lru}.
	 *
	 * @param evicted the evicted entries
	 */
	protected void removeEvicted(List<IEvictionCache.IEvictionCacheEntry> evicted) {
		for (IEvictionCache.IEvictionCacheEntry e : evicted) {
			final Entry<V> entry = entries.get(e);
			// A key equal to the evicted one may have been stored again since, with a new node;
			// only the entry still owning the evicted node is removed.
			if (entry != null && entry.key == e) {
				entries.remove(e);
			}
		}
	}

	@Override
	public Integer getNbOfEntries() {
		return entries.size();
	}

	@Override
	public void writeEntireCache(IBufferedCellSetWriterFactory cellSetWriter) {
		acquireReadLock();
		try {
			// Iterates a snapshot under the read lock, so invalidation waits until the whole cache
			// is written. Values that are not ICachedAggregates are skipped.
			for (Entry<V> entry : new ArrayList<>(entries.values())) {
				if (entry.value instanceof ICachedAggregates) {
					((ICachedAggregates) entry.value).writeResult(entry.key.getMeasure(), cellSetWriter);
				}
			}
		} finally {
			releaseReadLock();
		}
	}

	// Keys and query contexts

	@Override
	public IAggregatesCacheKey createCacheKey(ILocation location, IMeasureMember measure, IContextSnapshot contextValues, IQueryContext queryContext) {
		final IStream<?>[] streams = measureStreams.get(measure.getName());
		final long[] stamps;
		if (streams == null) {
			stamps = null;
		} else {
			stamps = new long[streams.length];
			for (int i = 0; i < streams.length; ++i) {
				// Without a query context, every stamp is 0. The stamps follow the order of the
				// measure's streams.
				stamps[i] = queryContext == null ? 0L : queryContext.getStamp(streams[i]);
			}
		}
		return new AggregatesCacheKey(location, measure, cacheableContextValues(contextValues), stamps);
	}

	/**
	 * @param contextValues the context values of a query
	 * @return the context values that can change the aggregates, by context interface
	 */
	protected Map<Class<? extends IContextValue>, IContextValue> cacheableContextValues(IContextSnapshot contextValues) {
		if (contextValues == null) {
			return Collections.emptyMap();
		}
		final Map<Class<? extends IContextValue>, IContextValue> values = contextValues.getContextValues();
		if (values == null || values.isEmpty()) {
			return Collections.emptyMap();
		}
		final Map<Class<? extends IContextValue>, IContextValue> cacheable = new HashMap<>();
		for (Map.Entry<Class<? extends IContextValue>, IContextValue> e : values.entrySet()) {
			// Dropping query-specific values lets queries that differ only in, for instance, their
			// time limit or monitoring share entries.
			if (!isQuerySpecific(e.getKey(), e.getValue())) {
				cacheable.put(e.getKey(), e.getValue());
			}
		}
		return cacheable;
	}

	/**
	 * @param contextInterface the interface of a context value
	 * @param value the context value
	 * @return true when the value depends on the query only and not on the aggregates it asks
	 */
	protected boolean isQuerySpecific(Class<? extends IContextValue> contextInterface, IContextValue value) {
		for (Class<?> type : QUERY_SPECIFIC_CONTEXT_VALUES) {
			// Matches on the declared interface or on the value itself, so a value registered
			// under another interface but implementing a query-specific one is dropped too.
			if (type.isAssignableFrom(contextInterface) || type.isInstance(value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void populateQueryCacheContext(IQueryContext queryContext) {
		// Read before the stamps are taken.
		queryContext.setCacheVersion(cacheVersion.get());
		for (StampingStreamListener listener : streamListeners.values()) {
			// Subscribe before reading the stamp: an event that follows is then always seen
			listener.subscribe();
			queryContext.setStamp(listener.getStream(), listener.getStamp());
		}
	}

	// Monitoring

	@Override
	public IStatistics getStatistics() {
		return statistics;
	}

	@Override
	public String toString() {
		return "AggregatesCache [entries=" + entries.size() + ", capacity=" + getCapacity()
				+ ", includeMode=" + includeMode + ", selectedMeasures=" + selectedMeasures
				+ ", version=" + cacheVersion.get() + (discarded ? ", discarded" : "") + "]";
	}

	/**
	 * A cached value with the key it was stored with (the one linked in the eviction list).
	 *
	 * @param <V> the type of the value
	 */
	protected static class Entry<V> {

		/** The key linked in the eviction list */
		protected final IAggregatesCacheKey key;

		/** The value */
		protected final V value;

		/**
		 * @param key the key linked in the eviction list
		 * @param value the value
		 */
		protected Entry(IAggregatesCacheKey key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Key of the cache: a location, a measure, the context values that may change the aggregates
	 * and the stamps of the streams the measure depends on. The key is also the node of the
	 * entry in the eviction list.
	 */
	public static class AggregatesCacheKey implements IAggregatesCacheKey {

		/** The location */
		protected final ILocation location;

		/** The measure */
		protected final IMeasureMember measure;

		/** The context values */
		protected final Map<Class<? extends IContextValue>, IContextValue> contextValues;

		/** The stamps of the streams the measure depends on, null when it depends on none */
		protected final long[] stamps;

		/** Hash code */
		protected final int hash;

		/** Previous entry in the eviction list */
		protected IEvictionCache.IEvictionCacheEntry previous;

		/** Next entry in the eviction list */
		protected IEvictionCache.IEvictionCacheEntry next;

		/** Weight of the entry */
		protected int entrySize;

		/**
		 * Constructor.
		 *
		 * @param location the location
		 * @param measure the measure
		 * @param contextValues the context values that may change the aggregates
		 * @param stamps the stamps of the streams the measure depends on
		 */
		public AggregatesCacheKey(ILocation location, IMeasureMember measure,
				Map<Class<? extends IContextValue>, IContextValue> contextValues, long[] stamps) {
			this.location = location;
			this.measure = measure;
			this.contextValues = contextValues;
			this.stamps = stamps;
			// The hash is computed once, so the location, measure, context values map and stamps
			// must not change after construction.
			int h = Objects.hashCode(location);
			h = 31 * h + Objects.hashCode(measure);
			h = 31 * h + Objects.hashCode(contextValues);
			h = 31 * h + Arrays.hashCode(stamps);
			this.hash = h;
		}

		@Override
		public ILocation getLocation() {
			return location;
		}

		@Override
		public IMeasureMember getMeasure() {
			return measure;
		}

		@Override
		public void setNextEntry(IEvictionCache.IEvictionCacheEntry next) {
			this.next = next;
		}

		@Override
		public IEvictionCache.IEvictionCacheEntry getNextEntry() {
			return next;
		}

		@Override
		public void setPreviousEntry(IEvictionCache.IEvictionCacheEntry previous) {
			this.previous = previous;
		}

		@Override
		public IEvictionCache.IEvictionCacheEntry getPreviousEntry() {
			return previous;
		}

		@Override
		public int getEntrySize() {
			return entrySize;
		}

		@Override
		public void setEntrySize(int entrySize) {
			this.entrySize = entrySize;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof AggregatesCacheKey)) {
				return false;
			}
			final AggregatesCacheKey other = (AggregatesCacheKey) obj;
			// The cached hash is compared first as a cheap rejection. The eviction links and the
			// weight take no part in equality, so an equal key found in the map may be a different
			// node than the linked one.
			return hash == other.hash
					&& Objects.equals(measure, other.measure)
					&& Objects.equals(location, other.location)
					&& Arrays.equals(stamps, other.stamps)
					&& Objects.equals(contextValues, other.contextValues);
		}

		@Override
		public String toString() {
			return "{" + location + ", " + (measure == null ? null : measure.getName()) + "}";
		}
	}

	/**
	 * Least recently used eviction list bounded by a total weight. The most recently used entry
	 * is at the head. Not thread safe: the cache guards it.
	 */
	protected static class LruEvictionCache implements IEvictionCache {

		/** Most recently used entry */
		protected IEvictionCacheEntry head;

		/** Least recently used entry */
		protected IEvictionCacheEntry tail;

		/** Sum of the weights of the linked entries */
		protected long totalSize;

		/** Number of linked entries */
		protected int count;

		/** Bound of the total weight */
		protected int capacity;

		/**
		 * @param capacity bound of the total weight
		 */
		protected LruEvictionCache(int capacity) {
			this.capacity = capacity;
		}

		/**
		 * @param capacity the new bound of the total weight
		 */
		protected void setCapacity(int capacity) {
			this.capacity = capacity;
		}

		@Override
		public int getCapacity() {
			return capacity;
		}

		/**
		 * @return the sum of the weights of the entries
		 */
		public long getTotalSize() {
			return totalSize;
		}

		/**
		 * @return the number of entries
		 */
		public int size() {
			return count;
		}

		/** Unlinks every entry */
		protected void clear() {
			// Resetting the links of every node makes isLinked false for keys still held by
			// concurrent callers, so a later remove or markAccessed on them changes neither the
			// list nor the totals.
			IEvictionCacheEntry e = head;
			while (e != null) {
				final IEvictionCacheEntry next = e.getNextEntry();
				e.setNextEntry(null);
				e.setPreviousEntry(null);
				e = next;
			}
			head = null;
			tail = null;
			totalSize = 0L;
			count = 0;
		}

		@Override
		public boolean addNewEntry(IEvictionCacheEntry newEntry) {
			linkFirst(newEntry);
			totalSize += newEntry.getEntrySize();
			++count;
			// Full means strictly over: a total of 100 with capacity 100 is not full.
			return totalSize > capacity;
		}

		@Override
		public void remove(IEvictionCacheEntry oldEntry) {
			// Unlinked entries are ignored, so removing an evicted or cleared key again keeps
			// totalSize and count right.
			if (!isLinked(oldEntry)) {
				return;
			}
			unlink(oldEntry);
			totalSize -= oldEntry.getEntrySize();
			--count;
		}

		@Override
		public List<IEvictionCacheEntry> evict() {
			return evict(0);
		}

		@Override
		public List<IEvictionCacheEntry> evict(int clearSize) {
			// Computed as a long so a large clearSize cannot overflow the int range. For example,
			// with capacity 100, clearSize 20 and total 130, entries leave from the tail until the
			// total is at most 80.
			final long target = (long) capacity - Math.max(0, clearSize);
			if (totalSize <= target) {
				return Collections.emptyList();
			}
			final List<IEvictionCacheEntry> evicted = new ArrayList<>();
			while (tail != null && totalSize > target) {
				final IEvictionCacheEntry last = tail;
				remove(last);
				evicted.add(last);
			}
			return evicted;
		}

		@Override
		public void markAccessed(IEvictionCacheEntry entry) {
			// An access never brings back an entry that is no longer linked, such as an evicted
			// one.
			if (entry == head || !isLinked(entry)) {
				return;
			}
			unlink(entry);
			linkFirst(entry);
		}

		/**
		 * @param entry an entry
		 * @return true when the entry is in this list
		 */
		protected boolean isLinked(IEvictionCacheEntry entry) {
			// The head has no previous entry, so it is tested apart; every other linked entry has
			// one.
			return entry == head || entry.getPreviousEntry() != null;
		}

		/**
		 * @param entry an entry to place at the head
		 */
		protected void linkFirst(IEvictionCacheEntry entry) {
			entry.setPreviousEntry(null);
			entry.setNextEntry(head);
			if (head != null) {
				head.setPreviousEntry(entry);
			}
			head = entry;
			if (tail == null) {
				tail = entry;
			}
		}

		/**
		 * @param entry a linked entry to take out of the list
		 */
		protected void unlink(IEvictionCacheEntry entry) {
			final IEvictionCacheEntry previous = entry.getPreviousEntry();
			final IEvictionCacheEntry next = entry.getNextEntry();
			if (previous != null) {
				previous.setNextEntry(next);
			} else {
				head = next;
			}
			if (next != null) {
				next.setPreviousEntry(previous);
			} else {
				tail = previous;
			}
			// Clearing both links is what makes isLinked false afterwards.
			entry.setPreviousEntry(null);
			entry.setNextEntry(null);
		}
	}

}
