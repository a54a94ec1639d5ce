package com.syvirel.fwk.query;

import java.util.List;

import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A query running continuously: an agent whose listeners receive the updates of the result.
 *
 * @param <ResultType> the type of the result
 * @param <UpdateType> the type of the updates
 */
public interface IContinuousQuery<ResultType, UpdateType extends IContinuousQueryUpdate<ResultType>>
		extends IAgent, IExtendedPluginValue {

	/** @return the name of this continuous query */
	String getName();

	/** @return the query that runs continuously */
	IQuery<ResultType> getUnderlyingQuery();

	/** @return the listeners of this continuous query */
	List<? extends IContinuousQueryListener<ResultType, UpdateType>> getListeners();

	/**
	 * @param listener a listener to add
	 */
	void addListener(IContinuousQueryListener<ResultType, UpdateType> listener);

	/**
	 * @param listener a listener to remove
	 */
	void removeListener(IContinuousQueryListener<ResultType, UpdateType> listener);

	/** Removes all listeners. */
	void removeAllListeners();

	/**
	 * @return the current result
	 * @throws QueryException if the result cannot be computed
	 */
	ResultType currentView() throws QueryException;

}
