package com.selsaren.store;

/**
 * Interface for storing the datastore version in a query context. MUST be set in the query context
 * in the {@link IActivePivotSession}.
 *
 */
public interface IDatastoreVersionAware {

	/**
	 * Sets the datastore version.
	 *
	 * @param datastoreVersion datastore version to use by this query.
	 */
	void setDatastoreVersion(IDatastoreVersion datastoreVersion);

	/**
	 * Gets the datastore version to use on this query.
	 *
	 * @return the datastore version.
	 */
	IDatastoreVersion getDatastoreVersion();

}
