package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.logging.MessagesTransactions;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.EpochUtil;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.transaction.ITransactionInformation;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionManager;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Transaction manager for a schema.
 * </p>
 * 
 */
public class ActivePivotSchemaTransactionManager implements IActivePivotSchemaTransactionManager {

	/** Logger */
	private static final Logger LOGGER = MessagesTransactions.getLogger(ActivePivotSchemaTransactionManager.class);
	
	/** Attribute of the properties object that defines which kind of datastore transaction is created */
	static final String WHAT_IF_PROPERTY = "qfs.what-if";

	/** Auto increment counter for transactions. Note: atomic because accessed from different threads */
	protected final AtomicLong counter = new AtomicLong(0);

	/** Transaction's listeners */
	protected final List<ITransactionListener<? super IActivePivotSchemaTransactionInfo>> listeners;

	/** Identifier of the transaction manager. */
	protected final String id;

	/** Associated active pivot schema instance to the transaction manager */
	protected final ActivePivotSchema schema;

	/** The current transaction instance */
	protected volatile ActivePivotSchemaTransaction currentTransaction;

	/** The last fatal transaction exception, if any */
	protected volatile ActivePivotTransactionException fatalTransactionException = null;

	/**
	 * Constructor
	 * 
	 * @param schema The schema associated to this transaction manager
	 * @param id The identifier of the transaction manager's
	 */
	public ActivePivotSchemaTransactionManager(ActivePivotSchema schema, String id) {
		this.id = id;
		this.schema = schema;
		// A copy-on-write list lets listeners be added or removed from other threads while a
		// notification loop iterates over a snapshot.
		this.listeners = new CopyOnWriteArrayList<>();
	}

	public String getId() {
		return this.id;
	}

	@Override
	public List<ITransactionListener<? super IActivePivotSchemaTransactionInfo>> getListeners() {
		// This returns the live list, so callers register listeners by adding to it directly.
		return this.listeners;
	}

	/**
	 * Perform the given operation once permission is given by the transaction manager that no ongoing transaction is in
	 * progress in the schema.
	 * <p>
	 * The maintenance is guaranteed to execute while holding the transaction manager's monitor (lock), making
	 * ongoing/new transactions wait for its termination.
	 * 
	 */
	public void performMaintenanceOperation(Runnable operation) {
		// The fatal check is made before taking the lock, so a failed manager rejects maintenance
		// at once instead of waiting on it. Once a commit or rollback has failed, no maintenance
		// can run again.
		if (fatalTransactionException != null) {
			throw new QuartetRuntimeException(
					"Cannot perform maintenance operation because of this fatal error",
					fatalTransactionException);
		}
		synchronized (this) {
			try {
				// The loop re-checks after every wake-up, because a notifyAll from another method
				// does not guarantee that the transaction has been cleared. The operation only
				// runs when no transaction is open, and holding the monitor keeps a new one from
				// starting.
				while (currentTransaction != null) {
					// Wait until the current transaction is done
					this.wait();
				}
				operation.run();
			} catch (InterruptedException e) {
				throw new QuartetRuntimeException(e);
			} finally {
				// Waking every waiter here lets other maintenance callers re-check the state after
				// this operation ends or fails.
				this.notifyAll();
			}
		}
	}
	
	public synchronized void setPreviousDatastoreVersion(IDatastoreVersion dsVersion) {
		// This is valid only between startTransaction and the end of that transaction.
		if (currentTransaction == null) {
			throw new IllegalStateException("There is currently no transaction.");
		}
		currentTransaction.setPreviousDatastoreVersion(dsVersion);
	}

	public synchronized long startTransaction(Properties properties)
			throws ActivePivotTransactionException {
		if (fatalTransactionException != null) {
			throw fatalTransactionException;
		}
		// The clock starts after the monitor is acquired. The logged wait therefore covers only
		// transaction creation and listener notification, not time blocked on the lock.
		long startTime = System.nanoTime();
		// check state
		if (schema.getStatus() != IAgent.State.STARTED) {
			throw new ActivePivotTransactionException(
					"activepivot-core",
					"EXC_PIVOT_ILLEGAL_STATE", new Object[] {schema.getStatus()});
		}
		// Only one transaction can be open at a time. A second start fails instead of waiting.
		if (currentTransaction != null) {
			// We don't allow more than one transaction at the same time
			throw new ActivePivotTransactionException(
					"activepivot-transactions",
					"EXC_TRANSACTION_ALREADY_EXISTS",
					new Object[] {id});
		}

		this.currentTransaction = this.createActivePivotSchemaTransaction(properties);
		
		// Let's start the transaction of all impacted active pivot container
		fireTransactionStarted(currentTransaction.id);
		// Children are notified only after the schema listeners have been notified.
		fireTransactionStartedChildren(currentTransaction.id);
		if (LOGGER.isLoggable(Level.FINE)) {
			long waited = (System.nanoTime() - startTime) / 1000000L;
			LOGGER.log(Level.FINE, this.currentTransaction + " Transaction started after waiting for " + waited + "ms.");
		}
		return currentTransaction.id;
	}

	/**
	 * If not set, set the fatal transaction exception.
	 * @param transactionException the exception to set, if no exception was already set.
	 */
	protected void setFatalTransactionExceptionIfNeeded(final ActivePivotTransactionException transactionException) {
		// The first fatal exception wins and later ones are dropped. Nothing in this class clears
		// it, so from then on every start, commit, rollback, update and drop throws this same
		// exception.
		if (fatalTransactionException == null) {
			fatalTransactionException = transactionException;
		}
	}
	
	/**
	 * Create a new {@link ActivePivotSchemaTransaction} from the given properties.
	 * @param properties the properties used to build the new transaction.
	 * @return a new {@link ActivePivotSchemaTransaction}.
	 */
	protected ActivePivotSchemaTransaction createActivePivotSchemaTransaction(final Properties properties) {
		// Ids start at 0 and grow by one for every transaction created, including ones later
		// rolled back.
		return new ActivePivotSchemaTransaction(schema, counter.getAndIncrement(), isWhatIf(properties), properties, schema.getActivePivotContainers());
	}
	
	public long startTransaction() throws ActivePivotTransactionException {
		// Null properties create a transaction that is not what-if.
		return this.startTransaction(null);
	}

	@Override
	public synchronized IActivePivotSchemaTransactionInfo commit(final IEpoch epoch)
			throws ActivePivotTransactionException {
		if (fatalTransactionException != null) {
			throw fatalTransactionException;
		}
		try {
			// check state
			if (schema.getStatus() != IAgent.State.STARTED) {
				throw new ActivePivotTransactionException(
						"activepivot-core",
						"EXC_PIVOT_ILLEGAL_STATE",
						new Object[] {schema.getStatus()});
			}
			// Check that a transaction exists.
			final ActivePivotSchemaTransaction currentTransaction = this.currentTransaction;
			if (currentTransaction == null) {
				throw new ActivePivotTransactionException(
						"activepivot-transactions",
						"EXC_TRANSACTION_NOT_STARTED", new Object[] {getId()});
			}
			try {

				// Let's commit the transaction
				final long startTime = System.nanoTime();
				final IActivePivotSchemaTransactionInfo result = currentTransaction.commit(epoch);
				final long dstoreEnd = System.nanoTime();
				final long dstoreTime = (dstoreEnd - startTime) / 1000000L;
				// The total time is measured from the transaction's own start time, so it includes
				// the update phase before the commit.
				final long totalTime = (dstoreEnd - currentTransaction.getStartTime()) / 1000000L;
				if (LOGGER.isLoggable(Level.FINE)) {
					final int contributionCount = result.getContributionCount();
					final int removalCount = result.getRemovalCount();
					LOGGER.log(Level.FINE, currentTransaction + " Commit operation completed in " + dstoreTime + "ms ("
							+ contributionCount + " contributions, " + removalCount
							+ " removals).  Total transaction length was " + totalTime + "ms.");
				}

				// The transaction is cleared before the listeners are notified
				this.currentTransaction = null;

				fireTransactionCommitted(result);
				fireTransactionCommittedChildren(result);
				
				return result;
			}
			catch(Throwable t) {
				final ActivePivotTransactionException transactionException = new ActivePivotTransactionException(
						t,
						"activepivot-transactions",
						"EXC_TRANSACTION_COMMIT",
						new Object[] {id});
				setFatalTransactionExceptionIfNeeded(transactionException);
				throw transactionException;
			}
		} finally {
			// This wakes threads blocked in performMaintenanceOperation, whether the commit
			// succeeded or failed.
			this.notifyAll();
		}
	}

	public synchronized void rollback()
			throws ActivePivotTransactionException {
		if (fatalTransactionException != null) {
			throw fatalTransactionException;
		}
		try {
			// check state
			if (schema.getStatus() != IAgent.State.STARTED) {
				throw new ActivePivotTransactionException(
						"activepivot-core",
						"EXC_PIVOT_ILLEGAL_STATE",
						new Object[] {schema.getStatus()});
			}
			// Check that a transaction exists.
			final ActivePivotSchemaTransaction currentTransaction = this.currentTransaction;
			if (currentTransaction == null) {
				throw new ActivePivotTransactionException(
						"activepivot-transactions",
						"EXC_TRANSACTION_NOT_STARTED", new Object[] {getId()});
			}
			try {

				currentTransaction.rollback();

				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, currentTransaction + " Transaction rolled back.");
				}	
				fireTransactionRolledBack(currentTransaction.id);
				fireTransactionRolledBackChildren(currentTransaction.id);
			} catch(Throwable  t) {
				final ActivePivotTransactionException transactionException = new ActivePivotTransactionException(
						t, 
						"activepivot-transactions",
						"EXC_TRANSACTION_ROLLBACK",
						new Object[] {id});
				setFatalTransactionExceptionIfNeeded(transactionException);
				throw transactionException;
			}
		} finally {
			// This clears the transaction on every exit past the fatal check, including when the
			// schema is not started, when no transaction exists, or when the rollback itself
			// fails.
			this.currentTransaction = null;
			this.notifyAll();
		}
	}

	/**
	 * Callback method called when a transaction was started.
	 * 
	 * @param transactionId the id of the started transaction.
	 */
	protected void fireTransactionStarted(final long transactionId) {
		for(final ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionStarted(this.id, transactionId);
		}
	}
	
	/**
	 * Callback method called when a transaction was started on the children of this manager if existing.
	 * 
	 * @param transactionId the id of the started transaction.
	 */
	protected void fireTransactionStartedChildren(final long transactionId) {
		for(final ActivePivotSchema.ActivePivotContainer pivotContainer : schema.getActivePivotContainers().values()) {
			for(final ITransactionListener<? super IActivePivotTransactionInfo> listener : pivotContainer.getInstance().getListeners()) {
				// Child listeners receive this schema manager's id, not the id of their own
				// instance.
				listener.transactionStarted(this.id, transactionId);
			}
		}
	}
	
	/**
	 * Callback method called when a transaction was committed.
	 * 
	 * @param result the information of the committed transaction.
	 */
	protected void fireTransactionCommitted(final IActivePivotSchemaTransactionInfo result) {
		//Notifier for the transaction listeners
		for(final ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionCommitted(this.id, result.getId(), result);
		}
	}

	/**
	 * Callback method called when a transaction was committed for the children of this manager if it exists.
	 * 
	 * @param result the information of the committed transaction.
	 */
	protected void fireTransactionCommittedChildren(final IActivePivotSchemaTransactionInfo result) {
		// Children are not notified of commits
	}
	
	/**
	 * Callback method called when a transaction was rolled back.
	 * 
	 * @param transactionId the id of the rolled-back transaction.
	 */
	protected void fireTransactionRolledBack(final long transactionId) {
		//Notifiers for the listeners
		for(final ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionRolledBack(this.id, transactionId);
		}
	}
	
	/**
	 * Callback method called when a transaction was rolled back for the children of this manager if it exists.
	 * 
	 * @param transactionId the id of the rolled-back transaction.
	 */
	protected void fireTransactionRolledBackChildren(final long transactionId) {
		for (final ActivePivotSchema.ActivePivotContainer pivotContainer : schema.getActivePivotContainers().values()) {
			for(final ITransactionListener<? super IActivePivotTransactionInfo> listener  : pivotContainer.getInstance().getListeners()) {
				listener.transactionRolledBack(this.id, transactionId);
			}
		}
	}
	
	/**
	 * Waits for the end of the current transaction (i.e. records have been successfully consumed, failed or rejected, if any).
	 * <p>
	 * Returns immediately if there is no ongoing transaction.
	 */
	public void awaitCurrentTransaction() {
		// This reads the field without the lock, so a transaction ending concurrently may still be
		// awaited. If the wait is interrupted, the method logs a warning and returns.
		final ActivePivotSchemaTransaction currentTransaction = this.currentTransaction;
		if(currentTransaction != null) {
			try {
				currentTransaction.awaitCompletion();
			} catch (InterruptedException e) {
				LOGGER.log(Level.WARNING, "Interrupted while waiting for the end of the current transaction.");
			}
		}
	}
	
	/**
	 * Waits for the notifications of every ActivePivot instance of the schema, sharing the given timeout
	 * between them.
	 */
	public void awaitNotifications(long timeoutInMillis) throws TimeoutException {
		final long startTime = System.nanoTime();
		// The timeout is one budget shared by all instances. For example, with 1000 ms where the
		// first instance takes 300 ms, the next gets 700. The remaining time can reach zero or go
		// negative and is passed on as is. Elapsed nanoseconds are truncated to whole
		// milliseconds.
		long remaining = timeoutInMillis;
		for (final ActivePivotSchema.ActivePivotContainer apContainer : schema.getActivePivotContainers().values()) {
			apContainer.getInstance().awaitNotifications(remaining);
			// Updating remaining time (nanos -> millis)
			final long spent = (System.nanoTime() - startTime);
			remaining = timeoutInMillis - (spent / 1000000L);
		}
		final long waited = (System.nanoTime() - startTime);
		if (LOGGER.isLoggable(Level.FINE)) {
			if(currentTransaction != null) {
				LOGGER.log(Level.FINE, this.currentTransaction + " Awaited notifications of the previous transaction during "
						+ waited / 1000000L + "ms.");
			} else {
				LOGGER.log(Level.FINE, "Awaited notifications of the previous transaction during "
						+ waited / 1000000L + "ms.");
			}
		}
	}
	
	/**
	 * Forwards the added and removed records of a partition to the current transaction.
	 * 
	 * @param sourceId the id of the source
	 * @param datastorePartitionId the id of the partition inside a datastore/store
	 * @param adds the records added to the store
	 * @param removals the records removed from the store
	 * @throws ActivePivotTransactionException
	 */
	public void updateAll(final int sourceId, final int datastorePartitionId, final IRecordBlock<? extends IRecordReader> adds, final IRecordBlock<? extends IRecordReader> removals) throws ActivePivotTransactionException {
		if (fatalTransactionException != null) {
			throw fatalTransactionException;
		}
		// check state
		if (schema.getStatus() != IAgent.State.STARTED) {
			throw new ActivePivotTransactionException(
					"activepivot-core",
					"EXC_PIVOT_ILLEGAL_STATE",
					new Object[] {schema.getStatus()});
		}
		
		// Check that a transaction exists.
		final ActivePivotSchemaTransaction currentTransaction = this.currentTransaction;
		if (currentTransaction == null) {
			throw new ActivePivotTransactionException(
					"composer",
					"EXC_TRANSACTION_NOT_STARTED", new Object[] {this.id});
		} 
		
		currentTransaction.updateAll(sourceId,datastorePartitionId, adds, removals);
	}
	
	/**
	 * Forwards the drop of a partition to the current transaction.
	 * 
	 * @param sourceId the id of the source
	 * @param datastorePartitionId the id of the partition inside a datastore/store
	 * @param dropCondittionsFields the fields of the drop conditions
	 * @param records the dropped records
	 * @throws ActivePivotTransactionException
	 */
	public void dropPartition(final int sourceId, final int datastorePartitionId, List<int[]> dropCondittionsFields, IRecordBlock<IRecordReader> records)  throws ActivePivotTransactionException {
		if (fatalTransactionException != null) {
			throw fatalTransactionException;
		}
		// check state
		if (schema.getStatus() != IAgent.State.STARTED) {
			throw new ActivePivotTransactionException(
					"activepivot-core",
					"EXC_PIVOT_ILLEGAL_STATE",
					new Object[] {schema.getStatus()});
		}
		
		// Check that a transaction exists.
		final ActivePivotSchemaTransaction currentTransaction = this.currentTransaction;
		// Unlike commit and rollback, the missing-transaction error here uses the "composer"
		// bundle.
		if (currentTransaction == null) {
			throw new ActivePivotTransactionException(
					"composer",
					"EXC_TRANSACTION_NOT_STARTED", new Object[] {this.id});
		} 
		// The transaction takes the records before the drop condition fields, which is the reverse
		// of this method's parameter order.
		currentTransaction.dropPartition(sourceId,datastorePartitionId, records,dropCondittionsFields);
	}

	/**
	 * Create a properties object corresponding to the transaction information given in parameter 
	 * @param transactionInformation The datastore transaction properties whose information will be converted into a Properties object. 
	 * @return The properties corresponding to the given transaction
	 */
	public static Properties toProperties(ITransactionInformation transactionInformation) {
		final Properties p = new Properties();	
		// The flag is stored as "true" or "false" under WHAT_IF_PROPERTY, which is the form
		// isWhatIf reads back.
		final boolean isWhatIf = EpochUtil.isWhatIf(transactionInformation.getBranch(), transactionInformation.isShadow());
		p.setProperty(WHAT_IF_PROPERTY, String.valueOf(isWhatIf));
		return p;
	}

	/**
	 * Determines whether the given transaction is a what-if transaction.
	 * @param transactionProperties The transaction properties.
	 * @return Whether the given transaction is a what-if transaction.
	 */
	protected static boolean isWhatIf(Properties transactionProperties) {
		// Null properties, a missing key, or any value other than a case-insensitive "true" all
		// mean the transaction is not what-if.
		if (null == transactionProperties) {
			return false;
		}
		return Boolean.parseBoolean(transactionProperties.getProperty(WHAT_IF_PROPERTY, "false"));
	}
}
