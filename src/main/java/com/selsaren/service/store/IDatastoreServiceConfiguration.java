package com.selsaren.service.store;

import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IParser;

import java.util.Map;
import java.util.Set;

/**
 * Configuration of the datastore service.
 *
 */
public interface IDatastoreServiceConfiguration {

	/** @return the parsers of field values, by store then by field */
	Map<String, Map<String, IParser<?>>> getCustomParsers();

	/** @return the formatters of field values, by store then by field */
	Map<String, Map<String, IFormatter>> getCustomFormatters();

	/** @return the user names and roles given each permission */
	Map<DatastoreServicePermissions, Set<String>> getPermissions();

	/** @return the security of the stores, by store */
	Map<String, IStoreSecurity> getStoresSecurity();

	/** @return the time a query may take when it gives none, in milliseconds */
	long getDefaultQueryTimeout();

}
