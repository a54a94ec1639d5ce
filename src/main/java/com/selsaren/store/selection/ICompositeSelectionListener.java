package com.selsaren.store.selection;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;

/**
 * Receives the changes of all the selections of a composite selection, transaction by
 * transaction. Each change names the selection (source) it belongs to.
 *
 */
public interface ICompositeSelectionListener {

	/**
	 * Each call mirrors ISelectionListener; sourceId is the position of the selection in the
	 * composite selection.
	 */
	void transactionStarted(IDatastoreVersion version, ITransactionInformation information);

	/**
	 * The records have the format of the selection named by sourceId.
	 */
	void recordsAdded(int sourceId, int partitionId, IRecordBlock<IRecordReader> records);

	void recordsDeleted(int sourceId, int partitionId, IRecordBlock<IRecordReader> records);

	void recordsUpdated(int sourceId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues);

	void partitionDropped(int sourceId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records);

	void transactionCommitted(IDatastoreVersion version);

	void transactionRolledBack();

}
