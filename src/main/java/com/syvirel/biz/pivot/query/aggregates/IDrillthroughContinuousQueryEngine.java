package com.syvirel.biz.pivot.query.aggregates;

/**
 * Engine of the continuous queries.
 * 
 * 
 */
public interface IDrillthroughContinuousQueryEngine {

	/**
	 * Registers a continuous query, and put it into the mapping.
	 * 
	 * @param query
	 *            The continuous query to register.
	 */
	public void register(IDrillthroughContinuousQuery query);

	/**
	 * Unregisters a continuous query, and removes it from the mapping.
	 * 
	 * @param query
	 *            The continuous query to unregister.
	 */
	public void unregister(IDrillthroughContinuousQuery query);

	/**
	 * Checks if there is any registered continuous query.
	 * 
	 * @return true if there is no registered continuous query, false otherwise.
	 */
	public boolean isEmpty();

}
