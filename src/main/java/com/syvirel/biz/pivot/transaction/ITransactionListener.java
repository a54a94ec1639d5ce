package com.syvirel.biz.pivot.transaction;

/**
 * Synchronous transaction listener.
 * <p>
 * Notified when a transaction event occurs (start, rollback, commit).
 * <p>
 * Partition server schema managers hold {@link ITransactionListener}.
 * 
 * 
 */
public interface ITransactionListener<InfoType extends ITransactionInfo> {

	/**
	 * Notifies the listener of a transaction begin.
	 * <p>
	 * Disable new partition allocation on store. Related transaction info
	 * returned in
	 * {@link ITransactionListener#transactionCommitted(String, long, ITransactionInfo)}
	 * is received.
	 * 
	 * @param managerId id of the manager calling the method
	 * @param transactionId
	 */
	public void transactionStarted(String managerId, long transactionId);

	/**
	 * Notifies the listener of a transaction rollback.
	 * <p>
	 * Re-enable new partition allocation on store. Orphan partitions are
	 * allocated by {@link InMemoryPartitionAllocator}.
	 * 
	 * @param managerId id of the manager calling the method
	 * @param transactionId
	 */
	public void transactionRolledBack(String managerId, long transactionId);

	/**
	 * Notifies a listener that a transaction has taken place and has been
	 * committed on the datastore.
	 * <p>
	 * Re-enable new partition allocation on store. Potentially new epochs
	 * created and deleted by transaction available.
	 * 
	 * @param managerId id of the manager calling the method
	 * @param transactionId the transaction id
	 * @param info the transaction info
	 */
	public void transactionCommitted(String managerId, long transactionId,
			InfoType info);

}
