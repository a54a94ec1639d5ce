package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class for query cache statistics.
 * 
 *
 */
class AggregatesCacheStatistics extends AbstractStatistics {

	/** Statistics name : Cache misses */
	protected static final String CACHE_MISSES = "Cache misses";
	/** Statistics name : Cache hits */
	protected static final String CACHE_HITS = "Cache hits";

	/** The number of hits. */
	protected AtomicLong hits = new AtomicLong(0L);

	/** The number of misses. */
	protected AtomicLong misses = new AtomicLong(0L);

	/**
	 * Default constructor.
	 */
	public AggregatesCacheStatistics() {
		this("Aggregates cache statistics");
	}

	/**
	 * Constructor.
	 */
	protected AggregatesCacheStatistics(final String name) {
		super(name);

		// Both counters are registered under the same names that getValue matches on.
		this.registerStandaloneStatistic(CACHE_HITS);
		this.registerStandaloneStatistic(CACHE_MISSES);
	}

	/**
	 * Resets all the metrics to 0.
	 */
	protected void reset() {
		this.hits.set(0L);
		this.misses.set(0L);
	}

	/** {@inheritDoc} */
	protected void enableStandaloneStatistics() {
		// Enabling clears the counters, so counts from an earlier period do not carry over.
		this.reset();
	}

	/** {@inheritDoc} */
	protected void disableStandaloneStatistics() {
		// Disabling also clears the counters, so nothing stale remains if statistics are enabled
		// again later.
		this.reset();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<?> getType(final String statisticName) {
		// Every statistic is reported as Long, which matches the AtomicLong values returned by
		// getValue.
		return Long.class;
	}

	/** {@inheritDoc} */
	@Override
	protected Object getValue(final String statisticName) throws Exception {
		if (CACHE_HITS.equals(statisticName)) {
			return this.hits.get();
		} else if (CACHE_MISSES.equals(statisticName)) {
			return this.misses.get();
		} else {
			// Unknown statistic names yield null.
			return null;
		}
	}

	/**
	 * Record a cache miss.
	 */
	public void recordCacheMiss() {
		// AtomicLong lets concurrent callers record hits and misses without a lock.
		this.misses.incrementAndGet();
	}

	/**
	 * Records a Cache hit.
	 */
	public void recordCacheHit() {
		this.hits.incrementAndGet();
	}

}
