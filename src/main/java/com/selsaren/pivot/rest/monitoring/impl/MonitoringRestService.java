/*
 * Serves JVM and server health figures as REST responses. Each endpoint calls one protected
 * compute method, which reads platform MXBeans, the pivot manager or the query thread pools into a
 * map, and then wraps that map in a 200 response. getAllStats runs every compute method and nests
 * their maps under fixed keys. The responsiveness check submits a trivial task to the common pool
 * and to each mixed-workload query pool, then times how long all of them take within one shared
 * 15-second budget. Only the memory-allocation endpoint returns an error response, when
 * serializing the memory statistic fails.
 */
package com.selsaren.pivot.rest.monitoring.impl;

import com.selsaren.jackson.impl.JsonError;
import com.selsaren.monitoring.HealthCheckAgent;
import com.selsaren.pivot.monitoring.impl.MonitoringStatisticSerializerUtil;
import com.selsaren.pivot.rest.monitoring.IMonitoringRestService;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.service.monitoring.IMemoryMonitoringService;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.fwk.serialization.SerializerException;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class MonitoringRestService implements IMonitoringRestService {

	protected static final Logger LOGGER = Logger.getLogger(MonitoringRestService.class.getName());

	/** The memory service */
	protected final IMemoryMonitoringService memoryService;
	/** The ActivePivot manager */
	protected IActivePivotManager manager;
	/** Default timeout on the responsiveness, in ms */
	protected static final long DEFAULT_RESPONSIVENESS_TIMEOUT = 15 * 1000L;

	/**
	 * @param memoryService Memory service
	 * @param manager ActivePivot manager
	 */
	public MonitoringRestService(IMemoryMonitoringService memoryService, IActivePivotManager manager) {
		this.memoryService = memoryService;
		this.manager = manager;
	}

	@Override
	public Response getMemoryAllocations() {

		// A serialization failure becomes a 500 response with a JSON error body instead of
		// propagating to the caller.
		try {
			return Response.status(Status.OK)
					.entity(MonitoringStatisticSerializerUtil.serialize(memoryService.getMemoryStatistic())).build();
		} catch (SerializerException e) {
			e.printStackTrace();
			return Response.serverError().entity(new JsonError(e)).type(MediaType.APPLICATION_JSON_TYPE).build();
		}
	}

	@Override
	public Response getAllStats() {
		// Every statistic is recomputed on each call, so this combined call also runs a
		// responsiveness test and can take up to the full timeout.
		final Map<String,Object> memoryStats = computeMemoryStatistics();
		final Map<String,Object> gcStats = computeGcStats();
		final Map<String,Object> cpuStats = computeCpuLoad();
		final Map<String,Object> threadsStats = computeThreadsUsage();
		final Map<String,Long> responsivenessStats = performResponsivenessCheck();
		// TreeMap sorts the top-level keys, so they come out in alphabetical order whatever the
		// insertion order.
		final Map<String,Object> result = new TreeMap<>();
		result.put("cpu", cpuStats);
		result.put("gc", gcStats);
		result.put("memory", memoryStats);
		result.put("threads", threadsStats);
		result.put("responsiveness", responsivenessStats);
		result.put("lastActivityTimes", computeLastActivityTimes());
		return buildResponse(result);
	}

	@Override
	public Response getThreadsUsage() {
		final Map<String,Object> threadsStats = computeThreadsUsage();
		return buildResponse(threadsStats);
	}

	@Override
	public Response getCpuLoad() {
		final Map<String,Object> cpuStats = computeCpuLoad();
		return buildResponse(cpuStats);
	}

	@Override
	public Response getMemoryStatistics() {
		final Map<String,Object> memoryStats = computeMemoryStatistics();
		return buildResponse(memoryStats);
	}

	@Override
	public Response getPivotsLastActivityTimes() {
		final Map<String, Long> times = computeLastActivityTimes();
		return Response.status(Status.OK).entity(times).build();
	}

	@Override
	public Response checkResponsiveness() {
		final Map<String,Long> result = performResponsivenessCheck();
		return buildResponse(result);
	}

	protected Map<String,Object> computeMemoryStatistics() {
		final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		final long heapUsed = memoryBean.getHeapMemoryUsage().getUsed();
		final long headCommitted = memoryBean.getHeapMemoryUsage().getCommitted();
		// As MemoryUsage reports it, the maximum is -1 when the heap has no defined limit.
		final long heapMax = memoryBean.getHeapMemoryUsage().getMax();
		long directAllocations = 0L;
		long directMemory = 0L;
		final List<BufferPoolMXBean> beans = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);

		BufferPoolMXBean directMemoryBean = null;
		// The loop has no break, so the last pool named "direct" wins; if there is none, both
		// direct values stay at zero.
		for (final BufferPoolMXBean bean : beans) {
			if (bean.getName().equals("direct")) {
				directMemoryBean = bean;
			}
		}
		if (directMemoryBean != null) {
			directAllocations = directMemoryBean.getCount();
			directMemory = directMemoryBean.getMemoryUsed();
		}

		final long maxDirectMemory = HealthCheckAgent.getDirectMemorySize();
		final Map<String,Object> memoryStats = new TreeMap<>();
		memoryStats.put("heapUsed", heapUsed);
		memoryStats.put("heapCommitted", headCommitted);
		memoryStats.put("heapMax", heapMax);
		memoryStats.put("directAllocations", directAllocations);
		memoryStats.put("directMemoryUsed", directMemory);
		memoryStats.put("directMemoryMax", maxDirectMemory);
		return memoryStats;
	}

	protected Map<String,Object> computeThreadsUsage() {
		final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		final int threadCount = threadBean.getThreadCount();
		final int peakThreadCount = threadBean.getPeakThreadCount();
		final Map<String,Object> threadsStats = new HashMap<>(2);
		threadsStats.put("count", threadCount);
		threadsStats.put("peakCount", peakThreadCount);
		return threadsStats;
	}

	protected Map<String,Object> computeCpuLoad() {
		final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		final Map<String,Object> cpuStats = new HashMap<>(2);
		// The system load average is negative when the platform cannot provide it, and it is a
		// run-queue average rather than a percentage.
		cpuStats.put("cpuLoad", osBean.getSystemLoadAverage());
		cpuStats.put("cpuCount", Runtime.getRuntime().availableProcessors());
		return cpuStats;
	}

	@Override
	public Response getGcStats() {
		final Map<String,Object> gcCollections = computeGcStats();
		return buildResponse(gcCollections);
	}

	protected Map<String,Object> computeGcStats() {
		final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
		// LinkedHashMap keeps the collectors in the order the platform lists them.
		final Map<String,Object> gcCollections = new LinkedHashMap<>(gcBeans.size());
		for (final GarbageCollectorMXBean gcBean : gcBeans) {
			final Map<String,Long> gcStat = new HashMap<>(2);
			final String name = gcBean.getName();
			// Count and accumulated time are each -1 for a collector that does not report them.
			gcStat.put("count", gcBean.getCollectionCount());
			gcStat.put("time", gcBean.getCollectionTime());
			gcCollections.put(name, gcStat);
		}
		return gcCollections;
	}

	protected Map<String, Long> computeLastActivityTimes() {
		final Map<String, Long> times = new HashMap<>();
		// Keys are the names the manager maps its pivots under; each value is the last activity
		// time reported by that pivot.
		for (final Entry<String, IMultiVersionActivePivot> pivotEntry : manager.getActivePivots().entrySet()) {
			times.put(pivotEntry.getKey(), pivotEntry.getValue().getLastActivityTime());
		}
		// Logged at INFO on every call, including calls made from getAllStats.
		LOGGER.info("Last activity times: " + times);
		return times;
	}

	protected Map<String,Long> performResponsivenessCheck() {
		final int poolCount = QFSPools.getPoolCount();
		final List<ForkJoinPool> pools = new ArrayList<>();
		// The common pool comes first, then the query pools for indices 0 to poolCount-1, so with
		// poolCount 2 the list holds three pools.
		pools.add(QFSPools.commonPool());
		for (int i = 0; i < poolCount; i++) {
			pools.add(QFSPools.getMixedWorkloadPool(i).getQueryPool());
		}
		final long timeTaken = performResponsivenessTest(pools);
		final Map<String,Long> result = new HashMap<>(1);
		// Long.MAX_VALUE is the timeout sentinel, and the result holds exactly one of two keys: a
		// 120 ms run yields {time=120}, while a timeout yields {timeout=15000}.
		if (timeTaken == Long.MAX_VALUE) {
			result.put("timeout", DEFAULT_RESPONSIVENESS_TIMEOUT);
		} else {
			result.put("time", timeTaken);
		}
		return result;
	}

	protected Response buildResponse(final Object result) {
		return Response.status(Status.OK).entity(result).build();
	}

	/**
	 * Performs a single test for responsiveness on the given pools, with an overall timeout. <br/>
	 * Each pool is given a task "return System.nanoTime()", and the time it takes to run is compared to the time at which the test was started.
	 *
	 * @param pools Pools to check
	 * @return Elapsed time since the test was started, or {@link Long#MAX_VALUE} if the test times out
	 */
	protected long performResponsivenessTest(final List<ForkJoinPool> pools) {
		final long startTime = System.nanoTime();
		final List<ForkJoinTask<Long>> futures = new ArrayList<>(pools.size());
		// All tasks are submitted before any wait, so the pools run them in parallel. The measured
		// time is therefore that of the slowest pool including queueing, not a sum over pools.
		for (final ForkJoinPool pool : pools) {
			futures.add(pool.submit(new ResponsivenessTestTask()));
		}
		for (final ForkJoinTask<Long> future : futures) {
			try {
				// Each wait gets only what remains of the shared budget. For example, if 4000 ms
				// have passed when a later future is awaited, that wait is at most 11000 ms.
				final long timeLeft = DEFAULT_RESPONSIVENESS_TIMEOUT
						- TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
				future.get(timeLeft, TimeUnit.MILLISECONDS);
			} catch (final Exception e) {
				// Any failure, whether a timeout, an interruption or a task error, ends the test
				// at once and is reported as a timeout.
				return Long.MAX_VALUE;
			}
		}
		// Measured from startTime, so it covers submission, queueing and execution across all
		// pools.
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
	}

	/**
	 * A minimal task that records, in milliseconds, how long it waited between construction and
	 * execution.
	 */
	protected class ResponsivenessTestTask extends ForkJoinTask<Long> {

		private static final long serialVersionUID = -3240565051249220810L;

		protected final Long creationTime;
		protected Long result;

		public ResponsivenessTestTask() {
			this.creationTime = System.nanoTime();
		}

		@Override
		protected boolean exec() {
			// exec passes the raw nanoTime and setRawResult turns it into a delay: a task created
			// at 1,000,000,000 ns and run at 1,250,000,000 ns gives 250 ms. Returning true marks
			// the task complete.
			this.setRawResult(System.nanoTime());
			return true;
		}

		@Override
		public Long getRawResult() {
			return result;
		}

		@Override
		protected void setRawResult(Long value) {
			this.result = TimeUnit.NANOSECONDS.toMillis(value - this.creationTime);
		}

	}

}
