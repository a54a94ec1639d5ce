package com.syvirel.biz.pivot.security;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueAdapter;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

/**
 * Object responsible for managing context values.
 * <p>
 * It uses
 * {@link IContextValueAdapter#setContextValue(Object, String, IContextValue)}
 * among other to persist the requested context values.
 * <p>
 * It is application specific.
 * <p>
 * A {@link IContextValueManager} can be injected in the application.
 * <p>
 * Queriable filtering values registered with {@link #setContextValue(String, String, IContextValue)}
 * can be used stored in contexts and thread local variables. To manage this filtering values, interface
 * extends the interface {@link IContextValueManager}.
 *
 */
public interface IContextValueManager {

	/**
	 * Gets the context value.
	 *
	 * @param <T> the generic type
	 * @param adapterKey the adapter key
	 * @param clazz the clazz
	 *
	 * @return the context value
	 *
	 * @see IContextValueAdapter#getContextValue(Object, Class)
	 */
	public <T extends IContextValue> T getContextValue(String adapterKey, Class<? extends T> clazz);

	/**
	 * Gets the context values.
	 *
	 * @param adapterKey the adapter key
	 *
	 * @return the context values
	 *
	 * @see IContextValueAdapter#getAllContextValues(Object)
	 */
	public IContextSnapshot getContextValues(String adapterKey);

	/**
	 * Sets the context value.
	 *
	 * @param adapterKey the adapter key
	 * @param value the value
	 *
	 * @see IContextValueAdapter#setContextValue(Object, String, IContextValue)
	 */
	public void setContextValue(String adapterKey, IContextValue value);

	/**
	 * Removes the context value.
	 *
	 * @param adapterKey the adapter key
	 * @param clazz the clazz
	 *
	 * @see IContextValueAdapter#removeContextValue(Object, String, Class)
	 */
	public void removeContextValue(String adapterKey, Class<? extends IContextValue> clazz);

	/**
	 * Sets the global context value.
	 *
	 * @param value the value
	 *
	 * @see #setContextValue(String, IContextValue)
	 */
	public void setGlobalContextValue(IContextValue value);

	/**
	 * Removes the global context value.
	 *
	 * @param clazz the clazz
	 * @see #removeContextValue(String, Class)
	 */
	public void removeGlobalContextValue(Class<? extends IContextValue> clazz);
	
	/**
	 * Clear a context value key.
	 * @param adapterKey the adapter key to remove
	 */
	public void clearContextValue(String adapterKey);
	
	/**
	 * Clear the global context value.
	 */
	public void clearGlobalContextValue();

	/**
	 * Gets the context value adapter.
	 *
	 * @return the context value adapter
	 */
	public IContextValueAdapter getContextValueAdapter();

	/** Sets the context value adapter. */
	public void setContextValueAdapter(IContextValueAdapter contextValueAdapter);
	
	/**
	 * Returns the Quartet FWK security facade used by the manager to handle
	 * user logging and security details.
	 *
	 * @return The Quartet FWK security facade used by the manager to handle
	 * user logging and security details.
	 */
	public ISecurityFacade getSecurityFacade();

	/**
	 * Snapshot security details.
	 *
	 * @return the i security details
	 */
	public ISecurityDetails snapshotSecurityDetails();
	
	
	/**
	 * Returns the context value in {@link #getContextValueAdapter()} with the given adapterKey and subAdapterKey
	 *
	 * @param adapterKey the adapter key to filter with
	 * @param subAdapterKey the subadapterkey to filter with
	 * @param clazz the class of the value type
	 * @return the context value for these keys
	 *
	 * @see IContextValueAdapter#getContextValue(Object, Object, Class)
	 */
	public <T extends IContextValue> T getContextValue(String adapterKey, String subAdapterKey, Class<? extends T> clazz);
	
	/**
	 * Sets the context value in {@link #getContextValueAdapter()}
	 *
	 * @param adapterKey the adapter key
	 * @param subAdapterKey the sub-adapter to refine filtering.
	 * @param value the value to set
	 *
	 * @see IContextValueAdapter#setContextValue(Object, Object, IContextValue)
	 */
	public <T extends IContextValue> void setContextValue(String adapterKey, String subAdapterKey, T value);
	
	/**
	 * Removes a value in the context value adapter by class and key
	 *
	 * @param adapterKey the adapter key
	 * @param subAdapterKey the sub-adapter to refine filtering.
	 * @param clazz the class of the value to remove
	 *
	 * @see IContextValueAdapter#removeContextValue(Object, Object, Class) 
	 */
	public void removeContextValue(String adapterKey, String subAdapterKey, Class<? extends IContextValue> clazz);

	
	/** 
	 * Returns the session values for the given adapterKey and subadapterKey
	 * 
	 * @see IContextValueAdapter#getSessionValues(Object, Object, long)
	 * 
	 * @param adapterKey the adapterKey to use
	 * @param subadapterKey the subadapterKey  to use
	 * @param sessionId the sessionId to use
	 * 
	 * @return the session values
	 */
	public IContextSnapshot getSessionContextValues(String adapterKey, String subadapterKey, long sessionId);

	/**
	 * Sets session values
	 * 
	 * @see IContextValueAdapter#setSessionValues(Object, Object, IContextValue)
	 * 
	 * @param adapterKey the adapterKey to use
	 * @param subadapterKey the subadapterKey  to use
	 * @param value the session value
	 */
	public void setSessionContextValues(String adapterKey, String subadapterKey, IContextValue value);
	
	/**
	 * Drops an element for the given adapterKey and subadapterKey
	 * 
	 * @see IContextValueAdapter#dropElement(Object, Object, String)
	 * 
	 * @param adapterKey the adapterKey to use
	 * @param subadapterKey the subadapterKey  to use
	 * @param element the element to drop
	 */
	public void dropElement(String adapterKey, String subadapterKey,
			String element);
}
