package com.syvirel.biz.pivot.transaction;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Single point of entry in order to insert/remove entities, in a transaction.
 * <p>
 * The update provides an new epoch to find active pivot associated to transaction.
 * <p>
 * The implementation should send the notifications for the added and removed facts to its listeners.
 * 
 *
 */
public interface IActivePivotSchemaTransactionManager extends ITransactionManager<IActivePivotSchemaTransactionInfo> {

	/**
	 * Add new facts of the source, and remove existing one, pointed by the key composed of provided key ordinals.
	 * 
	 * @param managerId id of the manager calling the method
	 * @param sourceIndex the index of the fact source
	 * @param addedRecords the block of records to add
	 * @param removedRecords the block of records to remove
	 * 
	 * @throws ActivePivotTransactionException on insertion error
	 */
	public void updateAll(int managerId, int sourceIndex, IRecordBlock<? extends IRecordReader> addedRecords, IRecordBlock<? extends IRecordReader> removedRecords) throws ActivePivotTransactionException;

	/**
	 * Drops a partition by the given keys
	 * 
	 * @param sourceIndex id of the source
	 * @param managerId id of the manager calling the method
	 * @param keys the keys to drop.
	 * @param filters a list of filters to apply to drop the partition
	 * @throws ActivePivotTransactionException on insertion error
	 */
	public void dropPartition(int sourceIndex, int managerId, List<int[]> keys, IRecordBlock<IRecordReader> filters)
			throws ActivePivotTransactionException;
	
	
	/**
	 * Wait for the participants to consume any available notifications
	 * up to the given timeout.
	 * 
	 * @param timeout The timeout, in milliseconds
	 * @throws TimeoutException	Throws a {@link TimeoutException}
	 * 			when an operation times out.
	 */
	public void awaitNotifications(long timeout) throws TimeoutException;
}
