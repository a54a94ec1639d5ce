package com.selsaren.store;

/**
 * Interface that notifies setting and unsetting of datastore session.
 *
 */
public interface IDatastoreAware {

	/**
	 * Sets or un-sets datastore session for this instance.
	 *
	 * @param sessionInfo datastore session, {@code null} for unsetting.
	 */
	void setDatastoreSession(IFilteredDatastoreSelectionSession sessionInfo);

}
