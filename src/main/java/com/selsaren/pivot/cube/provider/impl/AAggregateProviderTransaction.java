package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.util.impl.CompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * This the Transaction worker for an aggregate provider.
 *
 * @param <B> Base class.
 * @param <C> Collector class.
 */
public abstract class AAggregateProviderTransaction
<B extends IAggregateProviderBase, C extends IAggregateCollector>
	implements IAggregateProviderTransaction {

	// BASE

	/**
	 * Base.
	 */
	protected final B base;

	// COLLECTORS

	/**
	 * Data Collectors. Dereferenced at {@link #prepareCommit(IEpoch)} when empty.
	 */
	protected C contributionCollector;

	/**
	 * Removal Collectors. Dereferenced at {@link #prepareCommit(IEpoch)} when empty.
	 */
	protected C removalCollector;

	/**
	 * Constructor.
	 * @param base
	 */
	public AAggregateProviderTransaction(B base) {
		// Base
		this.base = base;
		// Collectors
		this.contributionCollector = createContributionCollector();
		// Both factories are called from this constructor, before any subclass field is
		// initialized.
		this.removalCollector = createRemovalCollector();
	}

	/**
	 * Visibility: Protected.
	 * @return the Contribution Collector.
	 */
	protected abstract C createContributionCollector();

	/**
	 * Visibility: Protected.
	 * @return the Removal Collector.
	 */
	protected abstract C createRemovalCollector();

	/**
	 * @return true if both removal and contribution collectors are empty.
	 */
	public boolean isEmpty() {
		// Both collectors must still be referenced. After prepareCommit, an empty collector is
		// null.
		return this.contributionCollector.isEmpty() && this.removalCollector.isEmpty();
	}

	@Override
	public C getContributionCollector() {
		return contributionCollector;
	}

	@Override
	public C getRemovalCollector() {
		return removalCollector;
	}

	public void prepareCommit(IEpoch epoch) {
		// The synchronous form of asyncPrepareCommit, driven through a CompletionSync invoked in
		// the calling thread.
		CompletionSync sync = new CompletionSync();
		asyncPrepareCommit(sync, epoch);
		sync.invoke();
	}

	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// At this level only empty collectors are dropped; sync is not used.
		dereferenceEmptyCollectors();
	}

	/**
	 * Cleans {@link #contributionCollector} and {@link #removalCollector} reference if they are empty
	 * to free memory (and facilitates garbage collection).
	 */
	protected void dereferenceEmptyCollectors(){
		// After this step, the collector getters may return null.
		if (contributionCollector.isEmpty()) {
			contributionCollector = null;
		}
		if (removalCollector.isEmpty()) {
			removalCollector = null;
		}
	}

	public void asyncRollback(CountedCompleter<?> sync) {
		// The rollback runs directly in the calling thread; sync is not used.
		rollback();
	}

	/**
	 * @return the base
	 */
	public B getBase() {
		return base;
	}
}
