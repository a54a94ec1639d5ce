package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.jit.impl.JustInTimeAggregateProviderVersion;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The primitive retrieval of a location from a partition of a just-in-time aggregate provider:
 * the aggregates are computed from the facts of the partition when the retrieval runs.
 */
public class JITPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {
	private static final long serialVersionUID = -3683906262001474802L;

	/** The version of the partition. */
	protected final JustInTimeAggregateProviderVersion version;

	/** The execution context of the provider. */
	protected final IAggregateProviderExecutionContext executionContext;

	/** Set once a retrieval of the same location runs, shared by the partitions. */
	protected final AtomicBoolean executionFlag;

	/** The retrievals of the same location in the other partitions. */
	protected final IPrimitiveRetrieval[] siblings;

	/**
	 * Builds a retrieval.
	 *
	 * @param parent the parent of the retrieval
	 * @param location the location
	 * @param executionPlan the plan of the retrieval
	 * @param version the version of the partition
	 * @param executionContext the execution context of the provider
	 * @param executionFlag set once a retrieval of the same location runs
	 * @param siblings the retrievals of the same location in the other partitions
	 */
	public JITPrimitiveAggregatesRetrieval(CancellableCountedCompleter<?> parent, IScopeLocation location, ExecutionPlan executionPlan,
			JustInTimeAggregateProviderVersion version, IAggregateProviderExecutionContext executionContext, AtomicBoolean executionFlag,
			IPrimitiveRetrieval[] siblings) {
		// The partition id comes from the version, so each partition's retrieval carries its own
		// id, whereas the map retrieval always passes 0.
		super(parent, executionPlan, location, version.getPartitionId());
		this.version = version;
		this.executionContext = executionContext;
		this.executionFlag = executionFlag;
		this.siblings = siblings;
	}

	@Override
	protected void computeSafely() throws Throwable {
		// The timer starts before the flag is set, so the elapsed time covers the whole retrieval.
		startElapsedTimer();
		// Set before the retrieval, so it stays set even if retrieveAggregates throws; nothing
		// here ever clears it.
		executionFlag.set(true);
		// No query context is set around this call, unlike MapPrimitiveAggregatesRetrieval; only
		// the location and the measures are passed.
		setRawResult(version.retrieveAggregates(new ScopedAggregatesRetrievalDescription(location, getMeasures()), executionContext));
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return version.getHierarchicalMapping();
	}
}
