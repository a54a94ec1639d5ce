/*
 * Collects XMLA statistics by name. A QuantityMonitor records the count, average, minimum, maximum
 * and latest time of MDX queries, and a CounterMonitor counts discoveries by type. Standalone
 * statistics cover the last five MDX queries and their average time, the slowest five, the request
 * count and the uncompressed data sent in MB. XmlaMonitorListener feeds it: addMdx and
 * addDiscovery when a request starts, executedMdx and uncompressedDataSent once the response is
 * marshalled. getType and getValue answer by statistic name, and both enabling and disabling the
 * standalone statistics clear their data.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.monitoring.impl.XmlaServletMonitor.XmlaDiscoveryMonitor;
import com.syvirel.biz.pivot.monitoring.impl.XmlaServletMonitor.XmlaExecuteMonitor;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.CounterMonitor;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds Xmla request statistics
 * 
 * @exclude
 */
public class XmlaMonitorStatistics extends AbstractStatistics {

	/** 1 MB */
	static final int MB = 1024 * 1024;

	/** Number of last mdx queries */
	static final int LAST_MDX_COUNT = 5;

	/** Number of slow mdx queries */
	static final int SLOW_MDX_COUNT = 5;

	/** Statistic */
	static final String LAST_X_MDX_QUERIES = "Last " + LAST_MDX_COUNT
			+ " MDX queries";
	/** Statistic */
	static final String AVG_TIME_LAST_X_MDX_QUERIES = "Avg time of last "
			+ LAST_MDX_COUNT + " MDX queries (ms)";
	/** Statistic */
	static final String TOTAL_NUMBER_MDX_QUERIES = "Total nb of mdx queries";
	/** Statistic */
	static final String SLOWLEST_Y_MDX_QUERIES = "Slowest MDX queries";
	/** Statistic */
	static final String AVG_TIME_QUERIES = "MDX query time (average) (ms)";
	/** Statistic */
	static final String MIN_TIME_QUERIES = "MDX query time (shortest) (ms)";
	/** Statistic */
	static final String MAX_TIME_QUERIES = "MDX query time (worst) (ms)";
	/** Statistic */
	static final String LATEST_TIME_QUERIES = "MDX query time (latest) (ms)";
	/** Statistic */
	static final String NB_REQUESTS = "Total nb of requests";
	/** Statistic */
	static final String DISCOVERIES = "Discoveries";
	/** Statistic */
	static final String UNCOMPRESSED_SENT_DATA_MB = "Uncompressed sent data (MB)";

	/** Last queries */
	protected final BlockingDeque<XmlaExecuteMonitor> lastXMdx = new LinkedBlockingDeque<XmlaExecuteMonitor>(
			LAST_MDX_COUNT + 1);
	/** Slowest queries */
	protected final ConcurrentSkipListSet<XmlaExecuteMonitor> slowestXMdx = new ConcurrentSkipListSet<XmlaExecuteMonitor>();
	/** Number of request */
	protected AtomicLong nbOfRequests = new AtomicLong();
	/** Uncompressed sent data */
	protected AtomicLong uncompressedSentData = new AtomicLong();

	protected final Object mdxLock = new Object();

	/**
	 * Track the execution time of MDX queries
	 */
	protected final QuantityMonitor mdxQueryMonitor = new QuantityMonitor(
			"MDX Query Monitor");

	/** Track the type of discoveries */
	protected final CounterMonitor discoveryMonitor = new CounterMonitor(
			"Discovery Monitor", new String[]{});

	public XmlaMonitorStatistics() {
		super("Xmla Monitor");

		// Track the number of MDX queries, their max, min, average, latest time
		registerMonitoredStatistic(mdxQueryMonitor, "COUNT",
				TOTAL_NUMBER_MDX_QUERIES);
		registerMonitoredStatistic(mdxQueryMonitor, "AVG",
				AVG_TIME_QUERIES);
		registerMonitoredStatistic(mdxQueryMonitor, "MIN",
				MIN_TIME_QUERIES);
		registerMonitoredStatistic(mdxQueryMonitor, "MAX",
				MAX_TIME_QUERIES);
		registerMonitoredStatistic(mdxQueryMonitor, "LATEST",
				LATEST_TIME_QUERIES);

		// Track the number of Discoveries per type
		registerMonitoredStatistic(discoveryMonitor, "ARRAY",
				DISCOVERIES);

		// Track the last N MDX queries, their average time, the slowest ones
		registerStandaloneStatistic(LAST_X_MDX_QUERIES);
		registerStandaloneStatistic(AVG_TIME_LAST_X_MDX_QUERIES);
		registerStandaloneStatistic(SLOWLEST_Y_MDX_QUERIES);

		registerStandaloneStatistic(NB_REQUESTS);
		registerStandaloneStatistic(UNCOMPRESSED_SENT_DATA_MB);
	}

	@Override
	public Class<?> getType(final String statisticName) {
		if (LAST_X_MDX_QUERIES.equals(statisticName)) {
			// These names must match the ones registered in the constructor; any other name
			// reports Object.class.
			return String[].class;
		} else if (AVG_TIME_LAST_X_MDX_QUERIES.equals(statisticName)) {
			return Long.class;
		} else if (SLOWLEST_Y_MDX_QUERIES.equals(statisticName)) {
			return String[].class;
		} else if (NB_REQUESTS.equals(statisticName)) {
			return Long.class;
		} else if (UNCOMPRESSED_SENT_DATA_MB.equals(statisticName)) {
			return Float.class;
		}
		return Object.class;
	}

	@Override
	protected Object getValue(String statisticName) throws Exception {
		if (LAST_X_MDX_QUERIES.equals(statisticName)) {
			XmlaExecuteMonitor[] executeMonitors = lastXMdx
					.toArray(new XmlaExecuteMonitor[0]);
			String[] result = new String[executeMonitors.length];
			for (int i = 0; i < executeMonitors.length; i++) {
				XmlaExecuteMonitor executeMonitor = executeMonitors[i];
				// A query still running shows the time elapsed so far; one started 1200 ms ago
				// reads "executing (1200ms): " followed by its MDX.
				if (executeMonitor.executed) {
					result[i] = executeMonitor.getTime() + "ms : "
							+ executeMonitor.mdx;
				} else {
					result[i] = "executing ("
							+ (System.currentTimeMillis() - executeMonitor
									.getStartTime()) + "ms): "
							+ executeMonitor.mdx;
				}

			}
			return result;
		} else if (AVG_TIME_LAST_X_MDX_QUERIES.equals(statisticName)) {
			return getAvgLastXMdxTime();
		} else if (SLOWLEST_Y_MDX_QUERIES.equals(statisticName)) {
			// The set iterates in ascending order of the monitors' own ordering; walking it
			// backwards lists the last element first.
			XmlaExecuteMonitor[] executeMonitors = slowestXMdx
					.toArray(new XmlaExecuteMonitor[0]);
			String[] result = new String[executeMonitors.length];
			for (int i = 0; i < executeMonitors.length; i++) {
				XmlaExecuteMonitor executeMonitor = executeMonitors[executeMonitors.length
						- 1 - i];
				result[i] = executeMonitor.getTime() + "ms : "
						+ executeMonitor.mdx;
			}
			return result;
		} else if (NB_REQUESTS.equals(statisticName)) {
			return nbOfRequests.get();
		} else if (UNCOMPRESSED_SENT_DATA_MB.equals(statisticName)) {
			// Bytes are divided as a float, so 3,145,728 bytes reports 3.0.
			return uncompressedSentData.get() / (float) MB;
		}
		return null;
	}

	/**
	 * Add an MDX execution monitor
	 * 
	 * @param mdx
	 *            the mdx monitor
	 * @throws InterruptedException
	 */
	public void addMdx(XmlaExecuteMonitor mdx) throws InterruptedException {
		// The deque holds one more entry than LAST_MDX_COUNT, so the sixth put succeeds before
		// pollLast trims back to five, with the newest at the front.
		lastXMdx.putFirst(mdx);
		if (lastXMdx.size() > LAST_MDX_COUNT) {
			lastXMdx.pollLast();
		}
	}

	/**
	 * Record information when an MDX query is executed
	 * 
	 * @param executedMdx
	 *            the MDX query
	 */
	protected void executedMdx(XmlaExecuteMonitor executedMdx) {
		// Every completed MDX query is recorded here, whatever its place among the slowest.
		mdxQueryMonitor.record(executedMdx.getTime());

		// Once five are held, the new monitor is added and the first element in the set's ordering
		// is removed. If the new monitor compares equal to one already held, the add leaves the
		// set unchanged but pollFirst still removes an element.
		if (slowestXMdx.size() >= SLOW_MDX_COUNT) {
			slowestXMdx.add(executedMdx);
			slowestXMdx.pollFirst();
		} else {
			slowestXMdx.add(executedMdx);
		}
	}

	/**
	 * @return the average mdx execution last LAST_MDX_COUNT
	 */
	public long getAvgLastXMdxTime() {
		// Averages only the executed entries using integer division: 100 ms and 250 ms done plus
		// one still running gives 175, and with none executed the result stays 0.
		long avgLastXMdxTime = 0;
		int count = 0;
		XmlaExecuteMonitor[] executeMonitors = lastXMdx
				.toArray(new XmlaExecuteMonitor[0]);
		for (int i = 0; i < executeMonitors.length; i++) {
			XmlaExecuteMonitor executeMonitor = executeMonitors[i];
			if (executeMonitor.executed) {
				avgLastXMdxTime += executeMonitor.getTime();
				count++;
			}
		}
		if (count > 0) {
			avgLastXMdxTime = avgLastXMdxTime / count;
		}
		return avgLastXMdxTime;
	}

	/**
	 * Record data being sent through Xmla
	 * 
	 * @param size the size of the sent data
	 */
	public void uncompressedDataSent(long size) {
		this.uncompressedSentData.addAndGet(size);
	}

	/**
	 * Record the arrival of a new request
	 */
	public void newRequest() {
		this.nbOfRequests.incrementAndGet();
	}

	public void addDiscovery(XmlaDiscoveryMonitor xmlaDiscovery) {
		// Counts are keyed by the discovery's type string.
		discoveryMonitor.increment(xmlaDiscovery.discovery, 1L);
	}

	@Override
	protected void enableStandaloneStatistics() {
		reset();
	}

	@Override
	protected void disableStandaloneStatistics() {
		reset();
	}

	/**
	 * Clears only the standalone data; the MDX time monitor and the discovery counter are left as
	 * they are.
	 */
	protected void reset() {
		lastXMdx.clear();
		slowestXMdx.clear();
		this.nbOfRequests.set(0);
		this.uncompressedSentData.set(0);
	}

}
