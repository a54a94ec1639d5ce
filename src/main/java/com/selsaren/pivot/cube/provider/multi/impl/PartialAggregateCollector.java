/*
 * Wraps the collector of a partial aggregate provider's target. It rebuilds each incoming
 * contribution holder with the hierarchical mapping of the partial provider's delegate before
 * passing it on. Emptiness and location expansion are answered by the target collector. Location
 * affinity, partial hierarchies and measures are answered by the partial provider.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateCollector;
import com.selsaren.store.record.IRecordBlock;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.contribution.impl.GlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Map;

/**
 * Special collector used to contribute into a partial aggregate provider.
 */
public class PartialAggregateCollector implements IPartialAggregateCollector{
	
	/** Collector of the target aggregate provider */
	protected final IGlobalAggregateCollector delegate;
	/** Hierarchical mapping (useful for IGlobalContributionHolder) */
	protected final IHierarchicalMapping mapping;
	/** Description of the partial specialization */
	protected final int[] partialCoordinates;
	/** Associated partial aggregate provider */
	protected final PartialAggregateProvider partialAggregateProvider;

	public PartialAggregateCollector(PartialAggregateProvider partialAggregateProvider, IGlobalAggregateCollector delegate, int[] partialCoordinates) {
		this.partialAggregateProvider = partialAggregateProvider;
		this.delegate = delegate;
		this.partialCoordinates = partialCoordinates;
		// The mapping is read once, at construction, from the partial provider's delegate, so that
		// delegate must already be available when the collector is created.
		this.mapping = partialAggregateProvider.getDelegate().getHierarchicalMapping();
	}
	
	@Override
	public void contribute(IGlobalContributionHolder holder) throws ContributionException {
		final IRecordBlock<?> childContributions = holder.getContributions();
	    // The new holder keeps the records, drop-condition fields, partition id and timestamp of
	    // the incoming holder and replaces only the mapping. The target collector therefore reads
	    // the records through the partial provider's hierarchies.
	    final IGlobalContributionHolder restrictedHolder = new GlobalContributionHolder(mapping, childContributions, holder.getDropConditionsFields(), holder.getPartitionId(), holder.getTimestamp());
		delegate.contribute(restrictedHolder);
	}

	@Override
	public boolean isEmpty() {
		// The result reflects only the target collector's state, not anything held in this
		// wrapper.
		return delegate.isEmpty();
	}

	@Override
	public ILocationExpanderFactory getLocationExpanderFactory() {
		return delegate.getLocationExpanderFactory();
	}
	
	public int getLocationAffinity(ILocation parentLocation){
		// Affinity for a parent location is decided entirely by the partial provider.
		return partialAggregateProvider.getLocationAffinity(parentLocation);
	}

	@Override
	public Map<String, Map<String, Integer>> getPartialHierarchies() {
		return partialAggregateProvider.getPartialHierarchies();
	}
	
	@Override
	public IMeasuresProvider getMeasures() {
		return partialAggregateProvider.getMeasures();
	}

}
