package com.selsaren.service.store;

/**
 * What a user of the datastore service may be allowed to do.
 *
 */
public enum DatastoreServicePermissions {

	/** Change the stores on the master branch */
	WRITE_MASTER,
	/** Change the stores on the other branches */
	WRITE_BRANCHES,
	/** Delete branches */
	DELETE_BRANCHES

}
