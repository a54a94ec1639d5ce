package com.syvirel.biz.pivot.agg.impl;

import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;
import com.syvirel.biz.pivot.agg.IPointAggregator;

/**
 * Base class of the aggregators of the aggregates of points onto fewer coordinates: the point of
 * each source row is projected on the kept coordinates (the wildcards), and the aggregates of the
 * rows of the same projected point are aggregated into one row of the destination.
 */
public abstract class APointAggregator implements IPointAggregator {

	/** The source points and aggregates. */
	protected final IPointAggregateStore source;

	/** The points of the source. */
	protected final IPointList sourcePoints;

	/** The coordinates of the source points kept in the projected points. */
	protected final int[] wildcards;

	/** The projected points and their aggregates. */
	protected final ReducedPointAggregateStore destination;

	/** Copies or aggregates the aggregates of a source row into a destination row. */
	protected final IAggregateStoreBinding binding;

	/**
	 * Builds an aggregator into a new destination.
	 *
	 * @param source the source points and aggregates
	 * @param wildcards the coordinates kept in the projected points
	 */
	public APointAggregator(IPointAggregateStore source, int[] wildcards) {
		// The new dictionary holds points of wildcards.length coordinates. The destination
		// aggregates are spawned from the source ones, so the binding built below matches their
		// measures.
		this(source,
				new ReducedPointAggregateStore(new ColumnarIntegerArrayDictionary(wildcards.length, true),
						source.getAggregates().spawn(true)),
				wildcards);
	}

	/**
	 * Builds an aggregator into a destination.
	 *
	 * @param source the source points and aggregates
	 * @param destination the projected points and their aggregates
	 * @param wildcards the coordinates kept in the projected points
	 */
	public APointAggregator(IPointAggregateStore source, ReducedPointAggregateStore destination, int[] wildcards) {
		this.source = source;
		// Cached once, so the source must not swap its point list while this aggregator is in use.
		this.sourcePoints = source.getPoints();
		this.wildcards = wildcards;
		this.destination = destination;
		// Bound once, from source to destination aggregates; rows are later copied or aggregated
		// through this binding only.
		this.binding = destination.aggregates.bindAggregates(source.getAggregates());
	}

	/** @return the projected points and their aggregates */
	public ReducedPointAggregateStore getDestination() {
		return destination;
	}
}
