package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.AggregateProviderPartition;
import com.selsaren.pivot.cube.provider.partition.impl.PartitionedAggregateProviderBase;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IBitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeHelper;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Transaction of a bitmap partitioned aggregate provider.
 */
public class BitmapPartitionedAggregateProviderTransaction extends
		APartitionedAggregateProviderTransaction<BitmapPartitionedAggregateCollector> {

	/** partitions that have been dropped during the transaction  */
	protected final TIntSet droppedPartitions;
	
	/**
	 * Constructor.
	 * 
	 * @param base
	 * @param initialEpoch
	 */
	public BitmapPartitionedAggregateProviderTransaction(
			PartitionedAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
		
		// Records drops so a repeated call for the same id does nothing, and so rollback can
		// refuse.
		this.droppedPartitions = new TIntHashSet();
	}

	@Override
	public BitmapPartitionedAggregateProviderBase getBase() {
		return (BitmapPartitionedAggregateProviderBase) super.getBase();
	}
	
	@Override
	protected BitmapPartitionedAggregateCollector createContributionCollector() {
		return new BitmapPartitionedAggregateCollector(this, false);
	}

	@Override
	protected BitmapPartitionedAggregateCollector createRemovalCollector() {
		return new BitmapPartitionedAggregateCollector(this, true);
	}

	/**
	 * Drops a partition during a transaction, unless it was already dropped. The operation cannot be rolled back.
	 * 
	 * @param targetPartitionId id of the partition to be dropped (can be already non existent)
	 * @return <code>true</code> if the partition was dropped by this call
	 */
	public synchronized boolean dropPartitionIfNotYet(final int targetPartitionId) {
		if (this.droppedPartitions.contains(targetPartitionId)) {
			return false;
		}
		// A null result means no such partition existed; nothing is recorded and false is
		// returned.
		final AggregateProviderPartition partition = this.base.dropPartition(targetPartitionId);
		if (partition != null) {
			this.droppedPartitions.add(targetPartitionId);
			// The dropped partition's own collectors are detached from this transaction's
			// collectors before the partition is dropped.
			final IAggregateProviderTransaction trans = partition.getUnderlying().getOrCreateTransaction();
			this.removalCollector.dropCollector(trans.getRemovalCollector(), targetPartitionId);
			this.contributionCollector.dropCollector(trans.getContributionCollector(), targetPartitionId);
			partition.drop();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void rollback() {
		// Any drop makes the whole transaction non-rollbackable; the super rollback is not run.
		if(!this.droppedPartitions.isEmpty()) {
			// a drop cannot be rolled back
			throw new QuartetRuntimeException("Unable to roll back the drop operation");
		} 
		super.rollback();
	}

	@Override
	protected IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(
			IContext context,
			IHierarchicalMapping mapping, 
			List<? extends IHierarchy> hierarchies,
			long removalEpoch,
			long contributionEpoch) {
		return new BitmapAggregateCollectorExpansionContext(SubCubeHelper.<IBitmapSubCubeFilterNode>buildSubCubeNodes(context, mapping, hierarchies,
				getBase().subCubeNodeFactory, removalEpoch, contributionEpoch, false));
	}
	
	@Override
	protected List<? extends StandardScopeLocation> toScopeLocations(
			Collection<? extends ILocation> locations) {

		IHierarchicalMapping mapping = getBase().getHierarchicalMapping();
		List<StandardScopeLocation> scopeLocations = new ArrayList<>(locations.size());

		for (ILocation loc : locations) {
			// Locations that cannot be expressed as a standard scope are left out, so the result
			// can be shorter than the input.
			StandardScopeLocation fullLoc = StandardScopeLocation.asStandardScope(loc, mapping);

			if (fullLoc != null) {
				scopeLocations.add(fullLoc);
			}
		}

		return scopeLocations;
	}

	
	/**
	 * Aggregate collector expansion for the bitmap implementation
	 */
	public static class BitmapAggregateCollectorExpansionContext
			implements IAggregateCollector.IAggregateCollectorExpansionContext {

		/**
		 * Set (potentially empty) of sub-cube used to fill this provider's partitions.
		 * Each subcube represent the additional filter to apply on upper hierarchies (all axis hierarchies
		 * from leaf to top level, then all measure hierarchies) to know if a point is contributing to a transaction.
		 */
		protected final IBitmapSubCubeFilterNode[] subCubeNodes;

		/**
		 * Constructor.
		 * 
		 * @param subCubeNodes
		 */
		public BitmapAggregateCollectorExpansionContext(final IBitmapSubCubeFilterNode[] subCubeNodes) {
			this.subCubeNodes = subCubeNodes;
		}
		
	}
	
}
