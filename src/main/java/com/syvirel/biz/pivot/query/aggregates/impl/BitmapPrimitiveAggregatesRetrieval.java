package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * The primitive retrieval of a location from a partition of a bitmap aggregate provider. The
 * partition is asked for the location its standard levels describe; when the location also
 * expresses analysis levels, the result is then expanded to the location.
 */
public class BitmapPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {
	private static final long serialVersionUID = 2390393437098281416L;

	/** The location the partition is asked for. */
	protected final IScopeLocation retrievalLocation;

	/** The standard form of the location the partition is asked for. */
	protected final StandardScopeLocation retrievalStandardLocation;

	/** The version of the partition. */
	protected final ISquashableAggregateProviderPartitionVersion partitionVersion;

	/** The execution context of the partition. */
	protected final IAggregateProviderExecutionContext executionContext;

	/**
	 * Builds a retrieval.
	 *
	 * @param parent the parent of the retrieval
	 * @param location the location
	 * @param retrievalLocation the location the partition is asked for
	 * @param retrievalStandardLocation its standard form
	 * @param executionPlan the plan of the retrieval
	 * @param partition the partition
	 * @param partitionVersion the version of the partition
	 * @param executionContext the execution context of the partition
	 */
	public BitmapPrimitiveAggregatesRetrieval(CancellableCountedCompleter<?> parent, IScopeLocation location, IScopeLocation retrievalLocation,
			StandardScopeLocation retrievalStandardLocation, ExecutionPlan executionPlan, int partition,
			ISquashableAggregateProviderPartitionVersion partitionVersion, IAggregateProviderExecutionContext executionContext) {
		super(parent, executionPlan, location, partition);
		this.retrievalLocation = retrievalLocation;
		this.retrievalStandardLocation = retrievalStandardLocation;
		this.partitionVersion = partitionVersion;
		this.executionContext = executionContext;
	}

	@Override
	protected void computeSafely() throws Throwable {
		// The timer starts before the partition is asked, so the partition query is counted.
		startElapsedTimer();
		final IInternalAggregatesRetrievalResult result = partitionVersion.getUnderlying()
				.retrieveAggregates(new ScopedAggregatesRetrievalDescription(retrievalLocation, getMeasures()), executionContext);
		// Locations are compared by reference, so a distinct but equal location object is still
		// expanded. A null result is set as is, without expansion.
		if (null != result && retrievalLocation != location) {
			// The location expresses analysis levels the partition does not hold.
			setRawResult(partitionVersion.getUnderlying().expandResult(result, location));
		} else {
			setRawResult(result);
		}
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		// This retrieval runs on the pool of the partition version.
		return partitionVersion.getThreadPool();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		// The mapping is the one of the partition the result is read from.
		return partitionVersion.getUnderlying().getHierarchicalMapping();
	}
}
