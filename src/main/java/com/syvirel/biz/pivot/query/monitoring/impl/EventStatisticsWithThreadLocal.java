package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * {@link EventStatistics} implementation used to accumulate and expose statistics regarding a given event, with the
 * timing start kept per thread. <br/>
 * For instance, it can be used to record duration and number of occurrences of a database query, of an application
 * method...
 */
public class EventStatisticsWithThreadLocal extends EventStatistics  {
	
	/** Timestamp */
	protected final ThreadLocal<Long> timestamp = new ThreadLocal<Long>();


	/**
	 * Constructor.
	 */
	public EventStatisticsWithThreadLocal() {
		this("Event timing statistics with thread local");
	}

	/**
	 * Constructor
	 * 
	 * @param name of the statistics
	 */
	public EventStatisticsWithThreadLocal(String name) {
		super(name);
	}

	
	/**
	 * Beginning of timing
	 */
	public void beginTiming() {
		// The start is stored per thread, so concurrent timings on different threads do not
		// overwrite each other.
		timestamp.set(System.nanoTime());
	}

	/**
	 * End of timing
	 */
	public void endTiming() {

		// This must run on the same thread after beginTiming. Otherwise get() returns null and
		// unboxing throws NullPointerException. The start is never cleared, so a second endTiming
		// measures from the same start.
		long duration = System.nanoTime() - timestamp.get();
		timingMonitor.record(duration);
	}


}
