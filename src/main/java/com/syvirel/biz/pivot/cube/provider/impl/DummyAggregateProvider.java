/*
 * An aggregate provider that stores no data: contributions are ignored, retrievals return empty
 * results or null, and commit and rollback do nothing. One object acts as the provider, its own
 * single version and the collector for both adds and removals, so version and collector lookups
 * hand back the same instance. Epoch lookups and squashing throw UnsupportedOperationException.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.jit.impl.LocationExpanderFactory;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.impl.ScopedCellSet;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Because the provider is also its version and its collector, getMostRecentVersion, commit and
 * both collector getters return this instance.
 */
public class DummyAggregateProvider extends AGlobalAggregateProviderBase implements IMultiVersionGlobalAggregateProvider, IGlobalAggregateCollector, ISquashableGlobalAggregateProviderVersion{

	private static final long serialVersionUID = 1L;
	
	public static final String PLUGIN_TYPE = "DUMMY";
	
	/**
	 * A single stateless transaction, created with the provider and returned by both
	 * getTransaction and getOrCreateTransaction.
	 */
	protected final IGlobalAggregateProviderTransaction transaction = new AggregateProviderTransaction();
	
	/**
	 * Non-static, so the collector getters can return the enclosing provider.
	 */
	protected class AggregateProviderTransaction implements IGlobalAggregateProviderTransaction{
		
		protected IDatastoreVersion version;

		@Override
		public void rollback() {
			// dummy measure has no side effect
		}

		public void prepareCommit(IEpoch epoch){
		}

		public boolean isEmpty() {
			// There is never anything to commit.
			return true;
		}

		public void commit(IEpoch epoch){
		}

		@Override
		public IGlobalAggregateCollector getRemovalsCollector() {
			// Removals and adds both reach the provider's contribute method, which discards them.
			return DummyAggregateProvider.this;
		}
		
		@Override
		public IGlobalAggregateCollector getAddsCollector() {
			return DummyAggregateProvider.this;
		}
		
		public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		}

		public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		}

		public void asyncRollback(CountedCompleter<?> sync) {
		}

		/**
		 * Writes nothing into the given result.
		 */
		@Override
		public void expandLocationsAsync(
				CountedCompleter<?> completer,
				List<? extends IGlobalAggregateProviderTransaction> transactions,
				List<? extends IHierarchy> rangeHierarchies,
				List<? extends IHierarchy> contributionHierarchies,
				long contributionEpoch,
				List<? extends IHierarchy> removalHierarchies,
				long removalEpoch,
				Collection<ILocation> locations,
				boolean computeRemovedCandidates, final IExpandLocationsResult result){
		}
		
	}
	
	
	/**
	 * Both constructors pass only the mapping, hierarchies and properties to the base; the
	 * datastore session and initial epoch are not kept.
	 */
	public DummyAggregateProvider(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies, Properties properties, IFilteredDatastoreSelectionSession datastoreSession, long initialEpoch) {
		super(mapping, mvHierarchies, properties);
	}
	
	public DummyAggregateProvider(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies, Properties properties, IFilteredDatastoreSelectionSession datastoreSession) {
		super(mapping, mvHierarchies, properties);
	}

	@Override
	public String getType() {
		// Plugin key that identifies this provider type.
		return PLUGIN_TYPE;
	}

	@Override
	public ISquashableGlobalAggregateProviderVersion getMostRecentVersion() {
		// The provider is its own only version, so the most recent version is this.
		return this;
	}

	/**
	 * Does not need transactions
	 */
	@Override
	public IGlobalAggregateProviderTransaction getTransaction() {
		return transaction;
	}
	
	@Override
	public IGlobalAggregateProviderTransaction getOrCreateTransaction() {
		return transaction;
	}

	/**
	 * This method cannot return null, it returns this provider.
	 */
	@Override
	public IGlobalAggregateProviderVersion commit(IEpoch epoch) {
		// Whatever the epoch, no new version is made; the same instance stays current.
		return this;
	}
	
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
	}

	public void asyncRollback(CountedCompleter<?> sync) {
	}

	/**
	 * Does not need transactions
	 */
	@Override
	public void rollback() {
	}
	
	/**
	 * Return empty collection
	 */
	@Override
	public Set<ILocation> getAvailableLocations() {
		// No location is ever stored.
		return Collections.emptySet();
	}

	/**
	 * Do nothing
	 */
	@Override
	public void contribute(IGlobalContributionHolder holder)
			throws ContributionException {
	}

	/**
	 * No value is stored. The {@link IScopedCellSet} is initialized with the given measures.
	 */
	public IScopedCellSet retrieveAggregates(Collection<ILocation> locations,
			Collection<? extends IAggregatedMeasure<?, ?>> measures) {
		// The cell set is built from the measures alone; the locations are ignored.
		return new ScopedCellSet(measures);
	}

	@Override
	public IPrimitiveRetrieval[] createRetrievals(
			CancellableCountedCompleter<?>[] parents,
			IExecutionPlan executionPlan, IScopeLocation location,
			IAggregateProviderExecutionContext executionContext) {
		// An empty array, so no primitive retrieval runs.
		return new IPrimitiveRetrieval[0];
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext() {
		// Returns null; the retrieveAggregates overload below ignores the context and also returns
		// null.
		return null;
	}

	@Override
	public IInternalAggregatesRetrievalResult retrieveAggregates(
			IScopedAggregatesRetrievalDescription retrieval, IAggregateProviderExecutionContext executionContext) {
		return null;
	}

	public IInternalAggregatesRetrievalResult retrieveAggregatesWithoutAnalysisLevels(
			IScopedAggregatesRetrievalDescription retrieval, IAggregateProviderExecutionContext executionContext) {
		return null;
	}
	
	public IInternalAggregatesRetrievalResult expandResult(
			IInternalAggregatesRetrievalResult result, IScopeLocation scope) {
		return null;
	}

	@Override
	public ILocationExpanderFactory getLocationExpanderFactory() {
		// A new factory over an empty map is built on each call.
		return new LocationExpanderFactory(Collections.emptyMap());
	}
	
	@Override
	public boolean isEmpty() {
		// Always empty, matching the empty set of available locations.
		return true;
	}

	@Override
	public IEpoch getEpoch() {
		// No epoch is tracked, so this throws.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public long getEpochId() {
		// Delegates to getEpoch and therefore throws UnsupportedOperationException as well.
		return getEpoch().getId();
	}

	@Override
	public IPartitioning getPartitioning() {
		// No partitioning; the maximum partition id below is 0.
		return null;
	}

	@Override
	public int getMaxPartitionId() {
		return 0;
	}

	@Override
	public void squash(ISquashableAggregateProviderVersion versionBefore,
			Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		// nothing to squash
		throw new UnsupportedOperationException();
	}

	@Override
	public void compress(boolean destroyOnly) {
		// nothing to do
	}

	@Override
	public ISquashableGlobalAggregateProviderVersion getNext() {
		// No later version exists, so the chain of versions ends here.
		return null;
	}
	
	/**
	 * This accessor, the operations list, the statistics and the monitored children all return
	 * null.
	 */
	public List<IProperty> getAvailableAttributes() {
		return null;
	}

	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}
	
	@Override
	public IStatistics getStatistics() {
		return null;
	}
	
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	@Override
	public IAggregateProviderBase getBase() {
		// No base is exposed; the measure collection below is null as well.
		return null;
	}

	@Override
	public void markAsDiscarded() {
	}

	@Override
	public Collection<String> getMeasures() {
		return null;
	}
}
