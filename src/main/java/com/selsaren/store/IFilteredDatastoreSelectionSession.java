package com.selsaren.store;

/**
 * Class storing transient information about the referenced data store.
 *
 */
public interface IFilteredDatastoreSelectionSession extends IDatastoreSelectionSession, IFilteredFieldInformation {}
