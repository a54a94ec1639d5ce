/*
 * Builds bitmap retrievals for one version of a partitioned provider. Each query location is
 * turned into one location shared by all partitions, and one retrieval is created per existing
 * partition. createExecutionContext must supply the context passed to createRetrievals, because
 * createRetrievals casts it to read the per-partition contexts. Those contexts and the parents
 * array share one index with the partitions array. Slots for absent partitions stay null in every
 * array.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.partition.impl.PartitionedAggregateProviderBase;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.BitmapPrimitiveAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * overrides createRetrievals to create retrievals specific to the bitmap case
 * 
 * 
 */
public class BitmapPartitionedAggregateProviderVersion extends APartitionedAggregateProviderVersion {

	/**
	 * @param epoch
	 * @param base
	 */
	public BitmapPartitionedAggregateProviderVersion(
			IEpoch epoch,
			PartitionedAggregateProviderBase base) {
		super(epoch, base);
	}
	
	@Override
	public IPrimitiveRetrieval[] createRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IExecutionPlan executionPlan,
			final IScopeLocation location,
			final IAggregateProviderExecutionContext executionContext) {
		// The cast only works for a context made by createExecutionContext of this class; any
		// other context throws ClassCastException.
		final IAggregateProviderExecutionContext[] partitionsContext = ((BitmapPartitionedExecutionContext) executionContext).partitionContexts;
		
		final IHierarchicalMapping mapping = this.getHierarchicalMapping();
		final IScopeLocation retrievalLoc;
		final StandardScopeLocation retrievalStandardLoc;
		
		// create a location common to every partition
		switch (LocationUtil.hasAnalysisLevelCoordinates(location, mapping)) {
		// The location asks for levels deeper than the provider holds. An all-null array the size
		// of the partitions array is returned at once, so no retrieval runs.
		case DEEP: 
			// no data to retrieve, can already be discarded
			return new IPrimitiveRetrieval[partitions.length];
		case TOP_LEVEL: 
			// location where this aggregate provider contains data
			final ILocation standardCleansedLoc = LocationUtil.cleanseLocation(location.getCleansedLocation(), mapping, true);
			retrievalLoc = new ScopeLocation(standardCleansedLoc, standardCleansedLoc, mapping);
			retrievalStandardLoc = new StandardScopeLocation(standardCleansedLoc, standardCleansedLoc, 
					retrievalLoc.getPointLocationPattern(), mapping);
			break;
		// No analysis-level coordinates: the location is used unchanged, and only its standard
		// form is derived.
		case NO:
			retrievalLoc = location;
			retrievalStandardLoc = StandardScopeLocation.createStandardFromScopeLocation(retrievalLoc, mapping);
			break;
		// hasAnalysisLevelCoordinates is called again here only to put the unexpected value in the
		// message.
		default:
			// unexpected value
			throw new QuartetRuntimeException("Unexpected result: " + LocationUtil.hasAnalysisLevelCoordinates(location, mapping));
		}
		
		final int numPartitions = this.partitions.length;
		final IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[numPartitions];
		for (int p = 0; p < numPartitions; p++) {
			final ISquashableAggregateProviderPartitionVersion partition = this.partitions[p];
			if (partition != null) {
				final IAggregateProviderExecutionContext partitionExecContext = partitionsContext[p];
				final CancellableCountedCompleter<?> parent = parents[p];
				// Each retrieval gets the original location as well as the shared retrieval
				// locations, plus its partition index p. The execution plan is cast to
				// ExecutionPlan.
				final BitmapPrimitiveAggregatesRetrieval retrieval = 
						new BitmapPrimitiveAggregatesRetrieval(parent, location, retrievalLoc, retrievalStandardLoc, (ExecutionPlan) executionPlan, p, partition, partitionExecContext);
				retrievals[p] = retrieval;
			}
		}
		
		// Entries for partitions that are null stay null, so callers must handle missing slots.
		return retrievals;
	}
	
	@Override
	public IAggregateProviderExecutionContext createExecutionContext() {
		return new BitmapPartitionedExecutionContext(this.partitions);
	}
	
	/**
	 * Holds one execution context per partition, each created by that partition's underlying
	 * provider, at the same index as the partition.
	 */
	protected static class BitmapPartitionedExecutionContext implements IAggregateProviderExecutionContext {
		
		/** Execution contexts */
		protected final IAggregateProviderExecutionContext[] partitionContexts;

		/**
		 * Constructor.
		 * 
		 * @param partitions
		 */
		public BitmapPartitionedExecutionContext(final ISquashableAggregateProviderPartitionVersion[] partitions) {
			final int numPartitions = partitions.length;
			this.partitionContexts = new IAggregateProviderExecutionContext[numPartitions];
			for (int p = 0; p < numPartitions; p++) {
				final ISquashableAggregateProviderPartitionVersion partition = partitions[p];
				// Absent partitions get no context, leaving a null at their index that
				// createRetrievals never reads because it skips the same partitions.
				if (partition != null) {
					final IAggregateProviderExecutionContext executionContext = partition.getUnderlying().createExecutionContext();
					this.partitionContexts[p] = executionContext;
				}
			}
		}
	}
}
