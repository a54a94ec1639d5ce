package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.trove.impl.QSynchronizedIntObjectMap;
import com.syvirel.biz.pivot.ILocationExpanderFactory;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

/**
 * Partitioned {@link IGlobalAggregateCollector} implementation that forwards (on backing
 * local collectors, one per partition).
 *
 * The list of backing local {@link IAggregateCollector} is allocated in a
 * synchronized map "on-demand", i.e. when a new aggregate collector is requested for
 * the corresponding partition.
 *
 *
 * @see APartitionedAggregateProviderTransaction
 * @see APartitionedAggregateProviderVersion
 */
public abstract class APartitionedAggregateCollector implements IGlobalAggregateCollector {
	/** Related transaction */
	protected final APartitionedAggregateProviderTransaction<? extends APartitionedAggregateCollector> transaction;
	/** Aggregate collection forwarding to underlying local aggregate collectors */
	@SuppressWarnings("unchecked")
	protected TIntObjectMap< IAggregateCollector> collectors = new QSynchronizedIntObjectMap<>(new TIntObjectHashMap<IAggregateCollector>());
	/** Whether this aggregate collector is used for removal */
	protected final boolean removal;

	/** Constructor */
	public APartitionedAggregateCollector(APartitionedAggregateProviderTransaction<? extends APartitionedAggregateCollector> transaction, boolean removal) {
		// Remember transaction
		this.transaction = transaction;
		// Remember whether this is used for removal
		this.removal = removal;
	}


	/**
	 * Gets the non-null array of collectors currently allocated to their respective
	 * partition. (No allocation)
	 *
	 * The length of the returned collector is the maximum partition index of existing
	 * collector + 1.
	 *
	 * Function  {@link #forEachCollector(TIntObjectProcedure)} should be used in priority
	 * as it avoids to copy the full array of collectors.
	 *
	 * @return all existing local collector, to aggregate location on.
	 */
	protected abstract IAggregateCollector[] getCollectors();

	/**
	 * Calls the given procedure on all allocated collectors paired with their
	 * corresponding partition id.
	 */
	protected abstract void forEachCollector(TIntObjectProcedure<IAggregateCollector> procedure);

	@Override
	public ILocationExpanderFactory getLocationExpanderFactory() {
		// Factories are merged in collector order; the result is null when no collector is
		// allocated.
		ILocationExpanderFactory factory = null;
		for (IAggregateCollector collector : getCollectors()) {
			if (collector == null) {
				continue;
			}
			if (factory == null) {
				factory = collector.getLocationExpanderFactory();
			} else {
				factory = factory.merge(collector.getLocationExpanderFactory());
			}
		}
		return factory;
	}

	/**
	 * Must run only once the collection is closed, since later access is no longer synchronized; a
	 * second call fails the cast because the wrapper is already gone.
	 */
	@SuppressWarnings("unchecked")
	protected void finalizeForCommit() {
		// Now that the collection is closed, release synchronization wrapper
		collectors = ((QSynchronizedIntObjectMap<IAggregateCollector>)collectors).getUnderlying();
	}

	/**
	 * Tells whether all collector map holds only empty collectors.
	 */
	protected boolean isEmpty(TIntObjectMap<IAggregateCollector> collectors) {
		// One-element array so the anonymous procedure can write the result; an empty map yields
		// true.
		final boolean[] isEmpty = new boolean[] { true };
		collectors.forEachValue(new TObjectProcedure<IAggregateCollector>() {
			@Override
			public boolean execute(IAggregateCollector collector) {
				if (!collector.isEmpty()) {
					// One non-empty collector? Enough to know that the partition collector is not empty.
					isEmpty[0] = false;
					// Returning false stops the iteration at the first non-empty collector.
					return false;
				}
				return true;
			}
		});
		return isEmpty[0];
	}
}
