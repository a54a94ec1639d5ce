package com.selsaren.pool.impl;

import com.selsaren.platform.IPlatform;
import com.selsaren.pool.IMixedWorkloadPool;

import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The thread pools of the program.
 * <ul>
 * <li>A common fork-join pool, for the work started from threads outside of any pool.</li>
 * <li>{@link #getPoolCount()} mixed workload pools, the processors being shared among them. The
 * number of pools is read from the system property {@value #POOL_COUNT_PROPERTY} (1 by default).</li>
 * <li>A scheduler, for delayed actions such as query timeouts.</li>
 * </ul>
 * The threads are daemon threads, created on first use.
 */
public class QFSPools {

	/** System property giving the number of mixed workload pools */
	public static final String POOL_COUNT_PROPERTY = "qfs.pool.count";

	/** Number of mixed workload pools */
	protected static final int POOL_COUNT = Math.max(1, Integer.getInteger(POOL_COUNT_PROPERTY, 1));

	/**
	 * Only static access; no instances.
	 */
	private QFSPools() {}

	/**
	 * @return the fork-join pool running the work started from outside of any pool
	 */
	public static ForkJoinPool commonPool() {
		return CommonHolder.COMMON_POOL;
	}

	/**
	 * @return the number of mixed workload pools
	 */
	public static int getPoolCount() {
		return POOL_COUNT;
	}

	/**
	 * @param poolId the id of a pool, between 0 and {@link #getPoolCount()} excluded
	 * @return the mixed workload pool of that id
	 */
	public static IMixedWorkloadPool getMixedWorkloadPool(int poolId) {
		// An id outside 0 to getPoolCount() - 1 throws ArrayIndexOutOfBoundsException.
		return MixedHolder.POOLS[poolId];
	}

	/**
	 * @return the scheduler for delayed actions, whose actions must be short
	 */
	public static ScheduledExecutorService getSchedulerService() {
		return SchedulerHolder.SCHEDULER;
	}

	/**
	 * Creates a fork-join pool whose daemon threads are named after the given prefix.
	 */
	protected static ForkJoinPool createPool(final String namePrefix, int parallelism) {
		// Threads are named prefix plus pool index and are daemons, so they never keep the JVM
		// alive.
		final ForkJoinPool.ForkJoinWorkerThreadFactory factory = pool -> {
			final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
			thread.setName(namePrefix + thread.getPoolIndex());
			thread.setDaemon(true);
			return thread;
		};
		// Parallelism is raised to at least 1, since ForkJoinPool rejects lower values. The null
		// handler leaves uncaught exceptions to default handling, and asyncMode false keeps LIFO
		// order for forked tasks.
		return new ForkJoinPool(Math.max(1, parallelism), factory, null, false);
	}

	/** Lazy holder of the common pool */
	private static class CommonHolder {
		/**
		 * Each holder class is initialised on first use of its getter, so a pool's threads exist
		 * only once that pool is asked for.
		 */
		static final ForkJoinPool COMMON_POOL = createPool("qfs-common-worker-", IPlatform.CURRENT_PLATFORM.getProcessorCount());
	}

	/** Lazy holder of the mixed workload pools */
	private static class MixedHolder {
		static final MixedWorkloadPool[] POOLS = new MixedWorkloadPool[POOL_COUNT];
		static {
			// Processors are split evenly among the pools, with at least 1 each. With 8 processors
			// and 3 pools, each gets 2 query and 2 transaction threads.
			final int parallelism = Math.max(1, IPlatform.CURRENT_PLATFORM.getProcessorCount() / POOL_COUNT);
			for (int i = 0; i < POOL_COUNT; i++) {
				POOLS[i] = new MixedWorkloadPool(i, parallelism);
			}
		}
	}

	/** Lazy holder of the scheduler */
	private static class SchedulerHolder {
		/**
		 * One thread runs every scheduled action, so a long action delays all the others.
		 */
		static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
			final Thread thread = new Thread(r, "qfs-scheduler");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * A query pool and a transaction pool of the same parallelism.
	 */
	protected static class MixedWorkloadPool implements IMixedWorkloadPool {

		protected final int poolId;

		protected final ForkJoinPool queryPool;

		protected final ForkJoinPool transactionPool;

		protected MixedWorkloadPool(int poolId, int parallelism) {
			this.poolId = poolId;
			this.queryPool = createPool("qfs-query-worker-" + poolId + "-", parallelism);
			this.transactionPool = createPool("qfs-transaction-worker-" + poolId + "-", parallelism);
		}

		@Override
		public int getPoolId() {
			return poolId;
		}

		@Override
		public ForkJoinPool getQueryPool() {
			return queryPool;
		}

		@Override
		public ForkJoinPool getTransactionPool() {
			return transactionPool;
		}

		@Override
		public String toString() {
			return "MixedWorkloadPool [id=" + poolId + ", parallelism=" + queryPool.getParallelism() + "]";
		}
	}

}
