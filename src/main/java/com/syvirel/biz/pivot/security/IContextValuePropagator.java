package com.syvirel.biz.pivot.security;

/**
 * Interface used to interact with {@link IContextValue} during query execution.
 * Makes {@link IContextValue} persist during the execution of a query and change across queries
 * as needed.
 * 
 *
 */
public interface IContextValuePropagator {
	
	/**
	 * Makes user context persist.
	 */
	public void setUserContext();
	/**
	 * Clears user context.
	 */
	public void clearUserContext();
	/**
	 * Forbids access to any cube under this context.
	 */
	public void forbidAccessToAllCubes();

}
