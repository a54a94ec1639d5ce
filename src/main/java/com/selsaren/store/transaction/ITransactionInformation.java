package com.selsaren.store.transaction;

import java.util.Collection;

/**
 * What a datastore transaction is about.
 *
 */
public interface ITransactionInformation {

	/** @return the branch the transaction commits to */
	String getBranch();

	/** @return true when the branch is a shadow branch */
	boolean isShadow();

	/** @return the names of the stores the transaction may change */
	Collection<String> getStores();

}
