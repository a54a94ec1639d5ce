package com.selsaren.store.transaction.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

/**
 * Utilities on transaction managers.
 *
 */
public class TransactionManagerUtil {

	/**
	 * Holds only static helpers and is not meant to be instantiated.
	 */
	private TransactionManagerUtil() {}

	/**
	 * Starts a transaction on a branch, the master branch when none is given.
	 *
	 * @return information about the transaction
	 */
	public static ITransactionInformation startTransaction(ITransactionManager transactionManager, String branch, String[] stores)
			throws DatastoreTransactionException {
		// A null branch and the master branch name both start on master; any other name goes to
		// startTransactionOnBranch.
		if (branch == null || IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			return transactionManager.startTransaction(stores);
		}
		return transactionManager.startTransactionOnBranch(branch, stores);
	}

}
