package com.selsaren.store.transaction;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.selection.ISelection;

import java.io.Serializable;
import java.util.Collection;

/**
 * Changes the records of a datastore, transaction by transaction. One transaction runs at a
 * time; it sees its own changes, and the others see them once it is committed.
 *
 */
public interface ITransactionManager {

	/**
	 * Changes the records selected by an update-where.
	 */
	interface IUpdateWhereProcedure extends Serializable {

		/**
		 * @param selectionFormat the format of the selected records
		 */
		void init(IRecordFormat selectionFormat);

		/**
		 * @param selectedRecord the selected fields of a record
		 * @param recordWriter writes the fields of the record, by their index in the store
		 */
		void execute(IArrayReader selectedRecord, IArrayWriter recordWriter);

	}

	/**
	 * Starts a transaction on the master branch.
	 *
	 * @param stores the stores it may change, all when none is given
	 * @return information about the transaction
	 */
	ITransactionInformation startTransaction(String... stores) throws DatastoreTransactionException;

	/**
	 * Starts a transaction on a branch; an unknown branch is created from the master branch when
	 * the transaction is committed.
	 *
	 * @param branch the branch
	 * @param stores the stores it may change, all when none is given
	 * @return information about the transaction
	 */
	ITransactionInformation startTransactionOnBranch(String branch, String... stores) throws DatastoreTransactionException;

	/** @return true when a transaction is running */
	boolean isTransactionOnGoing();

	/** Adds a record; a record with the same key is replaced */
	void add(String store, Object... values);

	/** Adds records; records with the same key are replaced */
	void addAll(String store, Collection<Object[]> records);

	/** Removes the record with that key, if any */
	void remove(String store, Object... key);

	/** Removes the records with these keys */
	void removeAll(String store, Collection<Object[]> keys);

	/**
	 * Updates the records of the selection's base store that match a condition.
	 *
	 * @param selection the base store and the fields the procedure reads
	 * @param condition the records to update
	 * @param procedure the change
	 */
	void updateWhere(ISelection selection, ICondition condition, IUpdateWhereProcedure procedure);

	/**
	 * Commits the running transaction.
	 *
	 * @return the new version
	 */
	IDatastoreVersion commitTransaction() throws DatastoreTransactionException;

	/** Forgets the changes of the running transaction */
	void rollbackTransaction() throws DatastoreTransactionException;

}
