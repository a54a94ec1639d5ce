/*
 * Transaction of the partitioned just-in-time provider. It supplies the partitioned collectors
 * above, one flagged for removals and one for contributions. It also builds an expansion context
 * carrying the compiled sub-cube nodes, which JustInTimeExpandLocationProcedure.expandLocations
 * reads to filter impacted points. Scope locations are passed through unchanged.
 */
package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.PartitionedAggregateProviderBase;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.ICompiledSubCubeNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeCompiler;

import java.util.Collection;
import java.util.List;

public class JustInTimePartitionedAggregateProviderTransaction extends APartitionedAggregateProviderTransaction<JustInTimePartitionedAggregateCollector> {

	public JustInTimePartitionedAggregateProviderTransaction(PartitionedAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	protected JustInTimePartitionedAggregateCollector createContributionCollector() {
		return new JustInTimePartitionedAggregateCollector(this, false);
	}

	@Override
	protected JustInTimePartitionedAggregateCollector createRemovalCollector() {
		return new JustInTimePartitionedAggregateCollector(this, true);
	}

	@Override
	protected IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(
			IContext context, IHierarchicalMapping mapping, List<? extends IHierarchy> hierarchies, long removalEpoch, long contributionEpoch) {
		// The nodes are built from the context, mapping and hierarchies; the two epochs are not
		// used here.
		ICompiledSubCubeNode[] subCubeNodes = SubCubeCompiler.getOrCompile(context, mapping, hierarchies);
		return new JustInTimeAggregateCollectorExpansionContext(subCubeNodes);
	}

	@Override
	protected Collection<? extends ILocation> toScopeLocations(Collection<? extends ILocation> locations) {
		// The same collection is returned, not a copy.
		return locations;
	}

	/**
	 * Holds only the sub-cube nodes; as a non-static inner class, each instance is tied to the
	 * transaction that created it.
	 */
	protected class JustInTimeAggregateCollectorExpansionContext implements IAggregateCollector.IAggregateCollectorExpansionContext {
		protected final ICompiledSubCubeNode[] subCubeNodes;

		public JustInTimeAggregateCollectorExpansionContext(ICompiledSubCubeNode[] subCubeNodes) {
			this.subCubeNodes = subCubeNodes;
		}

	}
}
