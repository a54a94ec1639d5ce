package com.syvirel.fwk.query;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A query attached to what it runs on: it can be executed directly.
 *
 * @param <ResultType> the type of the result
 */
public interface IAttachedQuery<ResultType> extends IExtendedPluginValue {

	/**
	 * @return the result of the query
	 * @throws QueryException if the execution failed
	 */
	ResultType execute() throws QueryException;

}
