package com.selsaren.service.store;

import java.util.List;

/**
 * What the datastore service lets users change in a store.
 *
 */
public interface IStoreSecurity {

	/** @return the fields users may not change */
	List<String> getNotEditableFields();

	/** @return true when users may change the store */
	boolean isEditable();

	/** @return true when users may add records to the store */
	boolean isAddingNewRecordsAllowed();

}
