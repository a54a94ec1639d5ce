package com.selsaren.desc;

/**
 * Transforms a schema description before the datastore is built from it.
 *
 */
public interface IDatastoreSchemaDescriptionPostProcessor {

	/**
	 * @param description the description to process
	 * @return the processed description
	 */
	IDatastoreSchemaDescription process(IDatastoreSchemaDescription description);

}
