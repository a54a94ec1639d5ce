package com.selsaren.desc;

import java.util.Collection;

/**
 * Description of a datastore schema: its stores and the references between them.
 *
 */
public interface IDatastoreSchemaDescription {

	/** @return the store descriptions */
	Collection<? extends IStoreDescription> getStoreDescriptions();

	/** @return the reference descriptions */
	Collection<? extends IReferenceDescription> getReferenceDescriptions();

}
