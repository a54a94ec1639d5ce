package com.syvirel.biz.pivot.cube.impl;

import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.transaction.feed.IDataFeedHolderFactory;

import java.util.List;

/**
 * Object shared between underlying components and the transactions.
 */
public class CubeBase {

	/** Dimensions */
	protected final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions;

	/** Aggregate Provider */
	protected final IMultiVersionGlobalAggregateProvider aggregateProvider;

	/** Active Hierarchies. */
	protected List<IMultiVersionHierarchy> mvHierarchies;

	/** Factory object to generate new IActivePivotDataFeedHolder */
	protected final IDataFeedHolderFactory feedHolderFactory;
	
	/**
	 * Constructor.
	 *
	 * @param dimensions Dimensions
	 * @param aggregateProvider Values and aggregates.
	 * @param feedHolderFactory Factory of data feed holders.
	 */
	public CubeBase(
		List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
		IMultiVersionGlobalAggregateProvider aggregateProvider,
		IDataFeedHolderFactory feedHolderFactory) {
		// The dimensions list is stored as given and the hierarchies are extracted from it once,
		// here; nothing in this class recomputes mvHierarchies afterwards.
		this.dimensions = dimensions;
		this.mvHierarchies = HierarchiesUtil.extractMvHierarchies(this.dimensions);
		this.aggregateProvider = aggregateProvider;
		this.feedHolderFactory = feedHolderFactory;
	}

	/**
	 * Discards the given epochs.
	 * @param epochs the epochs to discard
	 */
	protected void discard(IRangeUnion.Range epochs) {
		// Each dimension gets the same epoch range, in list order; the aggregate provider is not
		// discarded here.
		for (IMultiVersionDimension<?> dim : this.dimensions) {
			dim.discard(epochs);
		}
	}
}
