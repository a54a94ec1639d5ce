package com.selsaren.store;

import com.selsaren.store.transaction.ITransactionManager;

/**
 * A datastore whose records can be changed through transactions.
 *
 */
public interface IDatastore extends IReadableDatastore {

	/** @return the transaction manager */
	ITransactionManager getTransactionManager();

}
