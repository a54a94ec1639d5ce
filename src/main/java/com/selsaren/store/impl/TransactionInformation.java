package com.selsaren.store.impl;

import com.selsaren.store.transaction.ITransactionInformation;

import java.util.Collection;
import java.util.Collections;

/**
 * What a datastore transaction is about.
 *
 */
public class TransactionInformation implements ITransactionInformation {

	protected final String branch;
	protected final Collection<String> stores;

	public TransactionInformation(String branch, Collection<String> stores) {
		this.branch = branch;
		// A read-only view of the given collection, not a copy.
		this.stores = Collections.unmodifiableCollection(stores);
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public boolean isShadow() {
		// Always false for transactions built here.
		return false;
	}

	@Override
	public Collection<String> getStores() {
		return stores;
	}

	@Override
	public String toString() {
		return "Transaction on branch " + branch + " for stores " + stores;
	}

}
