package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.AMultiVersionPartitionedAggregateProvider;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.partition.impl.PartitionedAggregateProviderBase;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;

import java.util.Collection;
import java.util.List;

/**
 * Partitioned Just-In-Time aggregate provider: one {@link MultiVersionJustInTimeAggregateProvider}
 * per partition of the datastore, each computing the aggregates of its partition when they are
 * retrieved.
 */
public class MultiVersionPartitionedJustInTimeAggregateProvider extends AMultiVersionPartitionedAggregateProvider {

	/** serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param mapping the hierarchical mapping
	 * @param mvHierarchies the hierarchies
	 * @param definition the definition of the provider
	 * @param measures the names of the aggregated measures, null for all of them
	 * @param datastoreSelectionSession the datastore the facts are read from
	 */
	public MultiVersionPartitionedJustInTimeAggregateProvider(
			IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			IAggregateProviderDefinition definition,
			Collection<String> measures,
			IFilteredDatastoreSelectionSession datastoreSelectionSession) {
		// Measures passed as null go to the base unchanged, and getMeasures then reports whatever
		// the base holds.
		this(new PartitionedAggregateProviderBase(mapping, mvHierarchies, definition, measures, datastoreSelectionSession));
	}

	/**
	 * Constructor.
	 *
	 * @param base the base of the provider
	 */
	public MultiVersionPartitionedJustInTimeAggregateProvider(PartitionedAggregateProviderBase base) {
		super(base);
	}

	@Override
	protected APartitionedAggregateProviderTransaction<?> createNewTransaction(IEpoch epoch) {
		// A transaction receives the epoch it is opened at, along with the shared base.
		return new JustInTimePartitionedAggregateProviderTransaction(getBase(), epoch);
	}

	@Override
	protected APartitionedAggregateProviderVersion createVersion(IEpoch epoch, IGlobalAggregateProviderTransaction transaction) {
		// The transaction is not passed on, so a version is built from its epoch and the base
		// alone.
		return new JustInTimePartitionedAggregateProviderVersion(epoch, getBase());
	}

	@Override
	public Collection<String> getMeasures() {
		// Measures are always read from the base, the one shared by every transaction and version
		// built here.
		return getBase().getMeasures();
	}

}
