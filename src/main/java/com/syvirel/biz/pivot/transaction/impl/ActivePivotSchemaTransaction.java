package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.logging.MessagesTransactions;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.ImmutableRecordList;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * A transaction on an {@link ActivePivotSchema}.
 *
 */
public class ActivePivotSchemaTransaction {

	/**
	 * Transaction state.
	 */
	public enum State {
		/** Transaction started but not committed or rolled back yet */
		STARTED,
		/** Transaction committed */
		COMMITTED,
		/** Transaction rolled back */
		ROLLED_BACK
	}

	/** Class logger */
	private static final Logger LOGGER = MessagesTransactions.getLogger(ActivePivotSchemaTransaction.class);

	/** The id. */
	protected final long id;
	/** The shared lock */
	protected final ReadWriteLock stateLock;
	/** The current state of the transaction */
	protected volatile State state;

	/** The source ActivePivotSchema */
	protected final ActivePivotSchema schema;

	/** The creation time of the transaction, in nanoseconds. */
	protected final long start;

	/** Whether this is a What-If transaction or not. */
	protected final boolean isWhatIf;

	/** The transaction properties. */
	protected final Properties properties;

	/** The ActivePivots */
	protected final List<IMultiVersionActivePivot> activePivots;

	/** Counter to keep track of number of contributions (fact adds) done so far on this transaction. */
	protected final AtomicInteger contributionCount = new AtomicInteger(0);
	/** Counter to keep track of number of removal (fact remove) done so far on this transaction. */
	protected final AtomicInteger removalCount = new AtomicInteger(0);

	/**
	 * Constructor.
	 *
	 * @param schema the {@link ActivePivotSchema}
	 * @param transactionId the transaction ID
	 * @param isWhatif a flag to know if this transaction is done within the context of a What-If operation
	 * @param properties the {@link Properties}
	 * @param activePivots the {@link IActivePivot}
	 */
	public ActivePivotSchemaTransaction(
			ActivePivotSchema schema,
			long transactionId,
			boolean isWhatif,
			Properties properties,
			Map<String, ActivePivotSchema.ActivePivotContainer> activePivots) {
		// Null properties are replaced by an empty set, so the properties field is never null.
		if (properties == null) {
			properties = new Properties();
		}

		this.schema = schema;

		this.id = transactionId;
		this.properties = properties;
		this.isWhatIf = isWhatif;
		this.state = State.STARTED;
		// A fair read-write lock: contributions share the read lock and run concurrently, while
		// commit and rollback take the write lock, waiting for in-flight contributions and
		// blocking new ones.
		this.stateLock = new ReentrantReadWriteLock(true);
		this.start = System.nanoTime();

		this.activePivots = new ArrayList<>();
		for (ActivePivotSchema.ActivePivotContainer container : activePivots.values()) {
			IMultiVersionActivePivot pivot = container.getInstance();
			// Distributed pivots are left out, so this transaction never contributes to, commits
			// or rolls them back.
			if(pivot.isDistributed())
			{
				continue;
			}
			this.activePivots.add(pivot);
		}
	}

	/**
	 * @return The current state of this transaction
	 */
	public State getState() {
		return this.state;
	}

	public void setPreviousDatastoreVersion(IDatastoreVersion version) {
		for (IMultiVersionActivePivot pivot : activePivots) {
			// This creates a pivot transaction on every local pivot, including those canIgnore
			// would skip.
			IActivePivotTransaction t = pivot.getOrCreateTransaction();
			t.setPreviousDatastoreVersion(version);
		}
	}

	/**
	 * @return the start
	 */
	public long getStartTime() {
		return this.start;
	}

	/**
	 * Adds the records whose datastore schema is compatible with the source {@link #schema} and @link {@link IDataPipeline}s
	 * corresponding to the provided <code>datastoreSchemaId</code> to the data pipelines associated to the {@link #activePivots}.
	 *
	 * @param datastoreSchemaId the datastore schema id
	 * @param datastorePartitionId the datastore partition ID
	 * @param adds the list of records to add
	 * @param removals the list of records to remove
	 */
	public void updateAll(
			int datastoreSchemaId,
			int datastorePartitionId,
			IRecordBlock<? extends IRecordReader> adds,
			IRecordBlock<? extends IRecordReader> removals) {
		contributeAll(
				datastoreSchemaId, 
				datastorePartitionId,
				adds,
				removals,
				null);
	}

	/**
	 * Removes the records whose datastore schema is compatible with the source {@link #schema} and @link {@link IDataPipeline}s
	 * corresponding to the provided <code>datastoreSchemaId</code> to the data pipelines associated to the {@link #activePivots}.
	 *
	 * @param datastoreSchemaId the datastore schema id
	 * @param datastorePartitionId the datastore partition ID
	 * @param records the list of records to remove
	 * @param dropConditionsFields the array of indices of the fields to compare for the drop conditions
	 */
	public void dropPartition(
			int datastoreSchemaId,
			int datastorePartitionId,
			IRecordBlock<IRecordReader> records,
			List<int[]> dropConditionsFields) {
		// An empty adds block is passed, so only the removals and drop conditions take effect.
		contributeAll(
				datastoreSchemaId, 
				datastorePartitionId,
				(IRecordBlock) new ImmutableRecordList(new IByteRecord[0]),
				records,
				dropConditionsFields);
	}

	/**
	 * For each pivot associated to {@link #activePivots} add the records in <code>adds</code> to their contribution pipelines and removing the records in <code>removals</code> the ones matching the criteria of in the list
	 * <code>dropConditionsFields</code> if it is not <code>null</code>. This method is used for both records addition/update and records deletions.
	 *
	 * @param datastoreSchemaId the source datastore schema id
	 * @param datastorePartitionId the source datastore partition id
	 * @param adds the list to add or update
	 * @param removals the list of records to remove
	 * @param dropConditionsFields the fields to be evaluated in the remove
	 */
	private void contributeAll(
			int datastoreSchemaId,
			int datastorePartitionId,
			IRecordBlock<? extends IRecordReader> adds,
			IRecordBlock<? extends IRecordReader> removals,
			List<int[]> dropConditionsFields) {
		// Do not contribute when the transaction is: cancelled, committed, or being committed or rolled back
		stateLock.readLock().lock();

		try {
			// Checked under the read lock, so the state cannot leave STARTED while this
			// contribution runs.
			if (State.STARTED != getState()) {
				throw new IllegalStateException("Cannot remove data in a transaction that is in state " + getState());
			}

			// get the number of contributions
			int contributionCount = adds.size();
			// get the number of removals
			int removalCount = removals.size();

			// if there is no addition or removals, just leave
			if (contributionCount == 0 && removalCount == 0) {
				// No pivot transaction is created and no counter changes for an empty update.
				return;
			}

			// Construct contribution task for each ActivePivot managed
			// with the given datastore schema
			int pivotCount = this.activePivots.size();
			List<FeedContributionTask> tasks = new ArrayList<>(pivotCount);

			boolean counted = false;
			for (IMultiVersionActivePivot pivot : this.activePivots) {
				if (canIgnore(pivot)) {
					continue;
				}

				IActivePivotTransaction t = pivot.getOrCreateTransaction();
				IDataFeed feed = t.getFeed(datastoreSchemaId);

				// Pivots with no feed for this datastore schema receive nothing.
				if (null == feed) {
					continue;
				}

				// Counters move at most once per call, and only when some pivot uses this feed as
				// its fact feed. They are updated before the tasks run, so a failing contribution
				// is still counted.
				if (!counted && feed == t.getFactFeed()) {
					// Only count once
					this.removalCount.addAndGet(removalCount);
					this.contributionCount.addAndGet(contributionCount);
					counted = true;
				}

				tasks.add(new FeedContributionTask(
						feed,
						datastorePartitionId,
						adds,
						removals,
						dropConditionsFields));
			}

			// Inside a fork-join pool the tasks run in parallel; otherwise they run one by one on
			// the caller thread.
			if (ForkJoinTask.inForkJoinPool()) {
				ForkJoinTask.invokeAll(tasks);
			} else {
				for (FeedContributionTask task : tasks) {
					task.invoke();
				}
			}
		} finally {
			stateLock.readLock().unlock();
		}
	}

	/**
	 * @param pivot a {@link IMultiVersionActivePivot}
	 * 
	 * @return <code>true</code> if the provided {@link IMultiVersionActivePivot} has no epoch dimension and we are in a what-if, <code>false</code> otherwise
	 */
	protected boolean canIgnore(final IMultiVersionActivePivot pivot) {
		return isWhatIf && !pivot.getDescription().getEpochDimensionDescription().isEnabled();
	}

	/**
	 * Commit all {@link ActivePivot} added to this transaction.
	 *
	 * @param epoch the corresponding {@link IEpoch}
	 *
	 * @throws ActivePivotTransactionException in case of error
	 */
	public IActivePivotSchemaTransactionInfo commit(IEpoch epoch) throws ActivePivotTransactionException {
		// Set only after the write lock is acquired, so the finally block unlocks only a lock this
		// thread holds.
		boolean unlock = false;

		stateLock.writeLock().lock();

		try {
			unlock = true;

			if (State.STARTED != getState()) {
				throw new IllegalStateException("The transaction was expected to be in state " + State.STARTED + ", but was " + getState());
			}

			// Get the transactions of each ActivePivot managed by this schema commit.
			final int numPivots = this.activePivots.size();
			final List<IActivePivotTransaction> transactions = new ArrayList<>(numPivots);

			for (IMultiVersionActivePivot pivot : this.activePivots) {
				if (canIgnore(pivot)) {
					continue;
				}

				// transactions excludes ignored pivots, but numPivots counts them all, so
				// canIgnore is checked again inside the commit action.
				transactions.add(pivot.getOrCreateTransaction());
			}

			if (numPivots > 0) {
				// Commit all the ActivePivots concurrently
				try {
					final BoundedAction commitAction = new BoundedAction(numPivots, 1) {
						protected void execute(int from, int to) {
							// Only from is read, so each range must cover exactly one pivot for
							// every pivot to be committed.
							final IMultiVersionActivePivot mvap = activePivots.get(from);
							if (!canIgnore(mvap)) {
								mvap.commit(epoch);
							}
						}
					};
					// Inside a fork-join pool the action runs in the current pool; otherwise it is
					// submitted to the common pool and the caller blocks until it ends.
					if (ForkJoinTask.inForkJoinPool()) {
						RecursiveBoundedAction.execute(commitAction);
					} else {
						QFSPools.commonPool().invoke(new RecursiveBoundedAction(commitAction));
					}
				} catch (Exception ex) {
					// TODO: Improve the status of the transaction by telling which activepivot is in which state
					throw new ActivePivotTransactionException(ex);
				}

			} else {
				// No pivot to commit : Then only the stores are updated (even if, a priori, there are no contributions to commit..)
				LOGGER.warning(
						MessageUtil.formMessage(
								"activepivot-transactions",
								"WARN_NO_PIVOT",
								new Object[] {
										this.schema.getId(),
										Long.valueOf(this.id),
										epoch }));
			}

			// The transaction has been committed.

			final List<IActivePivotTransactionInfo> pivotsTransactionInfo = new ArrayList<>(transactions.size());
			for (final IActivePivotTransaction transaction : transactions) {
				pivotsTransactionInfo.add(transaction.getTransactionInfo());
			}

			return createSchemaTransactionInfo(epoch, pivotsTransactionInfo);
		} finally {
			// Runs even when commit throws, so a started transaction still becomes COMMITTED and
			// any later commit or rollback gets IllegalStateException.
			if (State.STARTED == this.state) {
				this.state = State.COMMITTED;
			}
			if (unlock) {
				stateLock.writeLock().unlock();
				// notifyAll after the state change and unlock wakes threads blocked in
				// awaitCompletion.
				synchronized (this) {
					// wake up all the threads that are waiting for the end of the transaction
					notifyAll();
				}
			}
		}
	}

	/**
	 * Create the {@link IActivePivotSchemaTransactionInfo} corresponding to this transaction.
	 *
	 * @param epoch the corresponding {@link IEpoch}
	 * @param pivotsTransactionInfo the {@link IActivePivotTransactionInfo}s of {@link IActivePivot}s handled by this schema.
	 *
	 * @return The {@link IActivePivotSchemaTransactionInfo} corresponding to this transaction
	 */
	protected IActivePivotSchemaTransactionInfo createSchemaTransactionInfo(
			IEpoch epoch,
			List<IActivePivotTransactionInfo> pivotsTransactionInfo) {
		// The counts include only records seen through some pivot's fact feed.
		return new SchemaTransactionInfo(
				this.id,
				epoch,
				this.properties,
				this.contributionCount.get(),
				this.removalCount.get(),
				pivotsTransactionInfo);
	}

	public void rollback() throws ActivePivotTransactionException {
		boolean unlock = false;

		stateLock.writeLock().lock();

		try {
			unlock = true;

			if (State.STARTED != getState()) {
				throw new IllegalStateException("The transaction was expected to be in state " + State.STARTED + ", but was " + getState());
			}

			// Reset the fact counters
			this.contributionCount.set(0);
			this.removalCount.set(0);

			// Rollback the transaction on each ActivePivot managed by this schema.
			for (IMultiVersionActivePivot activePivot : this.activePivots) {
				// Every local pivot is rolled back, including those canIgnore skips at commit.
				activePivot.rollback();
			}
		} finally {
			// Runs even when a pivot rollback throws, so a started transaction still becomes
			// ROLLED_BACK and waiters are released.
			if (State.STARTED == this.state) {
				this.state = State.ROLLED_BACK;
			}
			if (unlock) {
				stateLock.writeLock().unlock();
				synchronized (this) {
					// wake up all the threads that are waiting for the end of the transaction
					notifyAll();
				}
			}
		}
	}

	public synchronized void awaitCompletion() throws InterruptedException {
		// The loop guards against spurious wakeups; it exits once commit or rollback has set a
		// final state.
		while (state == State.STARTED) {
			wait();
		}
	}

	public int getContributionCount() {
		return this.contributionCount.get();
	}

	public int getRemovalCount() {
		return this.removalCount.get();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append('[').append(this.getClass().getSimpleName());
		builder.append(" on ").append(schema.getId()).append(']');
		return builder.toString();
	}

}
