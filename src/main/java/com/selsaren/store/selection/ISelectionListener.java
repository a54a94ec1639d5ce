package com.selsaren.store.selection;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;

/**
 * Receives the changes of one selection, transaction by transaction. The records have the
 * format of the selection.
 *
 */
public interface ISelectionListener {

	/** Called when a transaction that touches the selection starts */
	void transactionStarted(IDatastoreVersion version, ITransactionInformation information);

	/** Records added to the selection in a partition */
	void recordsAdded(int partitionId, IRecordBlock<IRecordReader> records);

	/** Records removed from the selection in a partition */
	void recordsDeleted(int partitionId, IRecordBlock<IRecordReader> records);

	/** Records updated in a partition: the old values and the new ones, row by row */
	void recordsUpdated(int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues);

	/** A partition dropped with all its records */
	void partitionDropped(int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records);

	/** Called when the transaction is committed, with the new version */
	void transactionCommitted(IDatastoreVersion version);

	/** Called when the transaction is rolled back */
	void transactionRolledBack();

}
