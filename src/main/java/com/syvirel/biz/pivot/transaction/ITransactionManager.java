package com.syvirel.biz.pivot.transaction;

import com.selsaren.multiversion.IEpoch;

import java.util.List;
import java.util.Properties;

/**
 * Interface of the transaction manager.
 * <p>
 * Allows to start an atomic update consisting in adding/removing objects from one or several stores.
 * <p>
 * The transaction ends when the {@link #commit(IEpoch)} or {@link #rollback()} method is called, or when the transaction timeout elapses.
 * 
 * 
 */
public interface ITransactionManager<InfoType extends ITransactionInfo> {

	/**
	 * @return id of the transaction manager, used to provide an id when calling the manager (protection)
	 */
	public String getId();
	
	/**
	 * Starts an atomic update transaction.
	 * <p>
	 * The manager will close the current transaction (asynchronously) after a timeout, to send its notification as soon as possible and
	 * consume held data.
	 * 
	 * @return the transaction id and {@link Thread} binding
	 * @throws ActivePivotTransactionException if a transaction has already been started
	 */
	public long startTransaction() throws ActivePivotTransactionException;

	/**
	 * Starts an atomic update transaction.
	 * <p>
	 * The manager will close the current transaction (asynchronously) after a timeout, to send its notification as soon as possible and
	 * consume held data.
	 * 
	 * @param properties properties associated to this transaction
	 * 
	 * @return the transaction id and {@link Thread} binding
	 * @throws ActivePivotTransactionException if a transaction has already been started
	 */
	public long startTransaction(Properties properties) throws ActivePivotTransactionException;

	/**
	 * Commits and sends an atomic transaction change.
	 * 
	 * @param epoch the epoch to commit
	 * @return the transaction info
	 * 
	 * @throws ActivePivotTransactionException if an async update is running or if no final future object was set
	 */
	public InfoType commit(IEpoch epoch) throws ActivePivotTransactionException;

	/**
	 * Rollbacks the atomic update transaction.
	 * 
	 * @throws ActivePivotTransactionException if no transaction is attached to this thread
	 */
	public void rollback() throws ActivePivotTransactionException;

	/**
	 * @return listeners of the manager
	 */
	public List<ITransactionListener<? super InfoType>> getListeners();
}
