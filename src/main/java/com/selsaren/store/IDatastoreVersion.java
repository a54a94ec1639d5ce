package com.selsaren.store;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.query.IQueryManager;

/**
 * The records of a datastore as they are at one epoch of one branch. A version never changes.
 *
 */
public interface IDatastoreVersion {

	/** @return the epoch of the version */
	IEpoch getEpoch();

	/** @return the id of the epoch of the version */
	long getEpochId();

	/** @return the branch of the version */
	String getBranch();

	/** @return the stores at this version */
	IDatastoreSchemaVersion getSchema();

	/** @return the manager of the queries on this version */
	IQueryManager getQueryManager();

}
