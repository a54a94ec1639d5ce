/*
 * Wraps a global aggregate provider version and takes its epoch from it. Mapping, execution
 * context, pivot context, partitioning and max partition id are answered by the wrapped version.
 * Retrieval creation goes to the held PartialAggregateProvider, which also receives the wrapped
 * version. Range sharing limit calls and the direct aggregate, location and type queries all throw
 * UnsupportedOperationException.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.impl.AVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;

import java.util.Collection;
import java.util.Set;

/**
 * A version of {@link PartialAggregateProvider}.
 * It acts as a wrapper for the global provider version and the underlying {@link PartialAggregateProvider}
 *
 */
public class PartialAggregateProviderVersion extends AVersion implements IGlobalAggregateProviderVersion {

	/** The underlying query provider version **/
	protected final IGlobalAggregateProviderVersion underlying;

	/** The held partial provider **/
	protected final PartialAggregateProvider partialProvider;
	
	
	public PartialAggregateProviderVersion(IGlobalAggregateProviderVersion underlying, PartialAggregateProvider partialProvider) {
		// The epoch is read from the wrapped version before the fields are set, so a null wrapped
		// version fails here with a NullPointerException.
		super(underlying.getEpoch());
		this.underlying = underlying;
		this.partialProvider = partialProvider;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.underlying.getHierarchicalMapping();
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext() {
		return this.underlying.createExecutionContext();
	}

	@Override
	public IActivePivotContext getContext() {
		return this.underlying.getContext();
	}

	@Override
	public int getRangeSharingLimit() {
		// Any read of the limit throws, so callers must ask the global version instead.
		throw new UnsupportedOperationException("The range sharing limit should be evaluated at global level");
	}
	
	@Override
	public void setRangeSharingLimit(int limit) {
		// Setting the limit here always throws, so it has to be set on the global version.
		throw new UnsupportedOperationException("The range sharing limit should be set at global level");
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.underlying.getPartitioning();
	}

	@Override
	public int getMaxPartitionId() {
		return this.underlying.getMaxPartitionId();
	}

	/**
	 * The plan is cast to ExecutionPlan, so any other IExecutionPlan implementation fails with a
	 * ClassCastException. The result is whatever array the partial provider builds.
	 */
	@Override
	public IPrimitiveRetrieval[] createRetrievals(CancellableCountedCompleter<?>[] parents,
			IExecutionPlan executionPlan, IScopeLocation location,
			IAggregateProviderExecutionContext executionContext) {
		// the underlying provider version is passed along to the partial provider
		return this.partialProvider.createRetrievals(parents, (ExecutionPlan)executionPlan, location, this.underlying, executionContext);
	}

	/*
	 * The following methods all relate to retrieving the contents of the underlying leaf providers and are not supported here
	 */
	
	@Override
	public Set<ILocation> getAvailableLocations() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType() {
		throw new UnsupportedOperationException();
	}

	public IScopedCellSet retrieveAggregates(Collection<ILocation> locations, Collection<? extends IAggregatedMeasure<?, ?>> measures) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IInternalAggregatesRetrievalResult retrieveAggregates(IScopedAggregatesRetrievalDescription retrieval, IAggregateProviderExecutionContext executionContext) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws like the other retrieval methods, so results come only from the retrievals built in
	 * createRetrievals.
	 */
	public IInternalAggregatesRetrievalResult retrieveAggregatesWithoutAnalysisLevels(IScopedAggregatesRetrievalDescription retrieval, IAggregateProviderExecutionContext executionContext) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Expansion of results is not done here; any call throws.
	 */
	public IInternalAggregatesRetrievalResult expandResult(IInternalAggregatesRetrievalResult result, IScopeLocation scope) {
		throw new UnsupportedOperationException();
	}

}
