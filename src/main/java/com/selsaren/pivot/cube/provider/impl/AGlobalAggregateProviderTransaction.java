package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.util.impl.CompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 *
 * Base class with common logic for {@link IGlobalAggregateProviderTransaction} implementations
 *
 */
public abstract class AGlobalAggregateProviderTransaction<
			// Base type of the transaction.
			B extends IGlobalAggregateProviderBase,
			// Type of the collectors used to collect adds/delete information during the transaction.
			C extends IGlobalAggregateCollector
	> implements IGlobalAggregateProviderTransaction {

	/** Base object this transaction applies to */
	protected final B base;

	/** Transaction-private memory contributions collector */
	protected C contributionCollector;

	/** Transaction-private memory removals collector */
	protected C removalCollector;

	/**
	 * Constructor.
	 *
	 * @param base The base the transaction is applied to.
	 */
	public AGlobalAggregateProviderTransaction(B base) {
		this.base = base;
		// Both create methods are abstract calls made from this constructor. They run before any
		// subclass field initializers, so they must not rely on subclass fields.
		contributionCollector = createContributionCollector();
		removalCollector = createRemovalCollector();
	}

	/**
	 * Create the transaction-private memory contributions collector.
	 *
	 * @return a new contribution collector.
	 */
	protected abstract C createContributionCollector();

	/**
	 * Create the transaction-private memory removals collector.
	 *
	 * @return a new removal collector.
	 */
	protected abstract C createRemovalCollector();

	/**
	 * @return true if collectors do not contain any data
	 */
	public boolean isEmpty() {
		// Valid only while both collectors are set. After dereferenceEmptyCollectors either one
		// may be null.
		return contributionCollector.isEmpty() && removalCollector.isEmpty();
	}

	@Override
	public IGlobalAggregateCollector getAddsCollector() {
		// May return null once prepareCommit has dropped an empty collector.
		return contributionCollector;
	}

	@Override
	public IGlobalAggregateCollector getRemovalsCollector() {
		return removalCollector;
	}

	/**
	 * Set the empty collectors to null in order to release memory, waiting for the completion.
	 */
	public void prepareCommit(IEpoch epoch) {
		// The call blocks on the completer, so the caller sees the commit preparation finished.
		// Subclasses may fork work under the completer passed on.
		final CompletionSync sync = new CompletionSync();
		asyncPrepareCommit(sync, epoch);
		sync.invoke();
	}

	/**
	 * Set the empty collectors to null in order to release memory.
	 */
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// The base version completes synchronously and never touches the completer.
		dereferenceEmptyCollectors();
	}

	/**
	 * Makes empty collectors (see {@link AGlobalAggregateCollector#isEmpty()}) null in order
	 * to release the transaction object and free memory.
	 */
	protected void dereferenceEmptyCollectors() {
		// Only empty collectors are dropped. Collectors holding data stay referenced for the
		// commit.
		if (contributionCollector.isEmpty()) {
			contributionCollector = null;
		}
		if (removalCollector.isEmpty()) {
			removalCollector = null;
		}
	}

	/**
	 * The rollback runs inline on the calling thread, and the completer is not used.
	 */
	public void asyncRollback(CountedCompleter<?> sync) {
		// No concurrency here
		rollback();
	}

	/**
	 * @return the base object this transaction applies to.
	 */
	public B getBase() {
		return base;
	}
}
