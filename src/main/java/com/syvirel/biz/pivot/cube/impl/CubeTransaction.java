/*
 * Commits and rolls back a cube transaction over the cube's multi-version components, and exposes
 * the transaction's data feed holder. Both operations build an ATransactionAction over components
 * held by the shared CubeBase and run doExecute on each one, through the fork-join machinery when
 * already inside a pool. prepareCommit commits the dimensions first and only then the aggregate
 * provider, while rollback covers the provider and the dimensions in a single action. Any failure
 * comes out wrapped in a QuartetRuntimeException.
 */
package com.syvirel.biz.pivot.cube.impl;

import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IMultiVersionOperations;
import com.syvirel.biz.pivot.cube.ICubeTransaction;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

public class CubeTransaction implements ICubeTransaction {

	/** Cube */
	protected final CubeBase base;

	/** {@link IActivePivotDataFeedHolder} of the transaction */
	protected final IActivePivotDataFeedHolder feedHolder;

	/**
	 * Constructs a new {@link CubeTransaction}
	 *
	 * @param base the cube base
	 * @param feedHolder the data feed holder
	 */
	public CubeTransaction(
			CubeBase base,
			IActivePivotDataFeedHolder feedHolder) {
		this.base = base;
		this.feedHolder = feedHolder;
	}
	
	@Override
	public IActivePivotDataFeedHolder getFeedHolder() {
		return this.feedHolder;
	}

	@Override
	public boolean isEmpty() {	
		// Returns false at the first feed that has any add or removal, so a holder with no feeds
		// counts as empty.
		for (IDataFeed feed : feedHolder) {
			if (feed.getNumAdds() > 0) {
				return false;
			}
			if (feed.getNumRemovals() > 0) {
				return false;
			}
		}
		return true;
	}

	public void prepareCommit(IEpoch epoch) {
		try {
			// The action covers only the dimensions, so the aggregate provider is committed
			// afterwards, once every dimension has committed with the same epoch.
			new ATransactionAction(epoch, true) {
				@Override
				protected void doExecute(IMultiVersionOperations component, IEpoch aEpoch) {
					component.commit(aEpoch);
				}
			}.execute();

			// Commits aggregates
			this.base.aggregateProvider.commit(epoch);
		} catch (Throwable ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	public void commit(IEpoch epoch) {
	}

	public void rollback() {
		try {
			// Rolling back needs no epoch, so null is passed; the action covers the aggregate
			// provider at index 0, followed by the dimensions.
			new ATransactionAction(null, false) {
				@Override
				protected void doExecute(IMultiVersionOperations component, IEpoch aEpoch) {
					component.rollback();
				}
			}.execute();

		} catch (Exception ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	/* -- Utility methods ---------------------------------------------------------- */

	protected abstract class ATransactionAction extends BoundedAction {

		/** Epoch */
		protected final IEpoch epoch;

		/** Underlying */
		protected final List<IMultiVersionOperations> underlyings;

		/**
		 * Builds a fresh list indexed 0 to size-1 for execute(from, to); with onlyDimensions false
		 * the provider comes first, so two dimensions give a size of 3.
		 */
		public ATransactionAction(IEpoch epoch, boolean onlyDimensions) {
			this.epoch = epoch;

			// All the underlying components
			if (onlyDimensions) {
				this.underlyings = new ArrayList<>(base.dimensions.size());
				this.underlyings.addAll(base.dimensions);
			} else {
				// The aggregate provider is handled together with the dimensions here
				this.underlyings = new ArrayList<>(base.dimensions.size() + 1);
				((List) this.underlyings).add(base.aggregateProvider);
				this.underlyings.addAll(base.dimensions);
			}

		}

		public void execute() throws Exception {
			// Inside a fork-join pool the action is handed to RecursiveBoundedAction; outside one,
			// executeAll is called instead.
			if (ForkJoinTask.inForkJoinPool()) {
				RecursiveBoundedAction.execute(this);
			} else {
				executeAll();
			}
		}

		protected abstract void doExecute(IMultiVersionOperations component, IEpoch aEpoch) throws Exception;

		public void execute(int from, int to) throws Exception {
			final IEpoch epoch = this.epoch;
			final List<IMultiVersionOperations> underlyings = this.underlyings;
			// Applies doExecute to components from index from inclusive to index to exclusive, all
			// with the same epoch.
			for (int t = from; t < to; ++t) {
				doExecute(underlyings.get(t), epoch);
			}
		}

		@Override
		public int getSize() {
			return underlyings.size();
		}

		public int getThreshold() {
			return 1;
		}
	}
}
