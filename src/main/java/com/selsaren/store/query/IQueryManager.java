package com.selsaren.store.query;

/**
 * Compiles and runs queries on one datastore version.
 *
 */
public interface IQueryManager extends IQueryRunner {

	/**
	 * @param query a query
	 * @return the query compiled on this version
	 */
	ICompiledQuery compile(IRecordQuery query);

}
