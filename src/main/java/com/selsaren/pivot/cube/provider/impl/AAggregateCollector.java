package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IAggregateCollector;

/**
 * Abstract class for aggregate collector.
 *
 * @param <Base> Base class.
 * @param <Collector> Collector class.
 * @param <Transaction> Transaction class.
 */
public abstract class AAggregateCollector<
			Base extends AAggregateProviderBase,
			Collector extends AAggregateCollector<Base, Collector, Transaction>,
			Transaction extends AAggregateProviderTransaction<Base, Collector>
		> implements IAggregateCollector {

	/**
	 * Transaction.
	 */
	protected final Transaction transaction;

	/**
	 * Constructor.
	 * @param transaction
	 */
	public AAggregateCollector(Transaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public Transaction getTransaction() {
		return this.transaction;
	}

	/**
	 * Reached through the transaction; a collector holds no separate reference to the base.
	 */
	public Base getBase() {
		return this.transaction.getBase();
	}
}
