/*
 * Serves queries against the one map base captured when the version is created. Aggregate
 * retrieval and available locations are passed on to that base. The version reports a single
 * partition (id 0), so createRetrievals expects one completer and returns one map retrieval over
 * this version. It creates no execution context and returns null instead. Squashing hands a
 * transition from this version to updateAfterSquash, and discarding does nothing.
 */
package com.selsaren.pivot.cube.provider.map.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.impl.MapPrimitiveAggregatesRetrieval;

import java.util.Set;

/**
 * Version for {@link MapAggregateProviderBase}.
 */
public class MapAggregateProviderVersion extends AGlobalAggregateProviderVersion<MapAggregateProviderVersion, MapAggregateProviderBase> {

	protected final MapAggregateProviderBase underlying;

	public MapAggregateProviderVersion(IEpoch epoch, MapAggregateProviderBase base) {
		super(epoch, base);
		// Kept as its own reference: a later commit installs a new base object on the provider
		// instead of changing this one, so the version keeps seeing its snapshot.
		underlying = base;
	}

	@Override
	protected IInternalAggregatesRetrievalResult doRetrieveAggregates(IScopedAggregatesRetrievalDescription retrieval,
			IAggregateProviderExecutionContext executionContext) {
		// The execution context is ignored; the hierarchies field comes from the superclass.
		return underlying.retrieveAggregates(retrieval, hierarchies);
	}

	@Override
	protected Set<ILocation> doGetAvailableLocations() {
		return underlying.getAvailableLocations();
	}

	@Override
	public int getMaxPartitionId() {
		// Only one partition exists, so the highest id is 0.
		return 0;
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext() {
		return null;
	}

	@Override
	public IPrimitiveRetrieval[] createRetrievals(
			CancellableCountedCompleter<?>[] sync,
	        IExecutionPlan descriptions,
	        IScopeLocation location,
	        IAggregateProviderExecutionContext executionContext) {
		// One completer per partition, and there is a single partition.
		assert sync.length == 1;

		// The cast requires the plan to be an ExecutionPlan; any other implementation fails with a
		// ClassCastException.
		return new IPrimitiveRetrieval[] {new MapPrimitiveAggregatesRetrieval(sync[0], location, (ExecutionPlan) descriptions, this, executionContext)};
	}

	@Override
	public void squash(ISquashableAggregateProviderVersion versionBefore, Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		updateAfterSquash((MapAggregateProviderVersion) versionBefore, new ATransactionalVersion.Transition(this));
	}

	@Override
	public void markAsDiscarded() {

	}

}
