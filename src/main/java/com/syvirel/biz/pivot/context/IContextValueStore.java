package com.syvirel.biz.pivot.context;

/**
 * Interface implemented by method that can retrieve context values.
 * 
 *
 */
public interface IContextValueStore {
	
	
	/**
	 * Retrieves a context value matching a specific interface.
	 * @param contextInterface the context value interface.
	 * @return the context value matching the context interface.
	 */
	public <T extends IContextValue> T get(Class<T> contextInterface);
	
	/**
	 * @return Whether this {@link IContextValueStore} is restricted to local access only. 
	 */
	public boolean isRestrictedToLocalAccess();
}
