package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * ActivePivot engine's generic context.
 * Queries' epoch and filters  are comprised in the context.<br/>
 * Moreover, a context associates a user user identifier to the query.
 * 
 *
 */
public interface IContext extends IExtendedPluginValue, IContextValueStore {
	
	/**
	 * Sets a shared value in the current context. 
	 * 
	 * @param contextInterface the context value interface (interface extending {@link IContextValue}).
	 * @param contextValue the selected context value matching the contextInterface.
	 * 
	 * @exception AgentException In case the user tries to override explicitly specified context values.
	 */
	public <T extends IContextValue> void setShared(Class<T> contextInterface, T contextValue) throws AgentException;
	
	/**
	 * Retrieves a shared context value matching a specific interface.
	 * 
	 * @return the user context value matching the context interface or null if no context of this type is specified.
	 */
	public <T extends IContextValue> T getShared(Class<T> contextInterface);

	/**
	 * Sets a context value in the current context.
	 * In the case where a shared value is enforced by the ActivePivotInstance context the value is ignored.
	 * 
	 * @param contextInterface the context value interface (interface extending {@link IContextValue}).
	 * @param contextValue the selected context value matching the contextInterface.
	 */
	public <T extends IContextValue> void set(Class<T> contextInterface, T contextValue);
	
	/**
	 * Applies a snapshot of context values to the current {@link IContext}.
	 * If a context value is already defined by the same interface than one defined in the provided
	 * {@link IContextSnapshot}, it is overridden.
	 * 
	 * @param contextValues The context value snapshot to apply
	 */
	void setAll(IContextSnapshot contextValues);
	
	/**
	 * Retrieves an snapshot of the current {@link IContext}.
	 */
	IContextSnapshot getAll();
	
	/**
	 * Returns an {@link IContextSnapshot} of the context values set by the user.
	 * In particular, incoming shared context values are ignored in this method.
	 * @see {@link IContext#set(Class, IContextValue)}
	 * @see {@link #setAll(IContextSnapshot)}
	 * @return an {@link IContextSnapshot} of the context values set by the user.
	 */
	IContextSnapshot getAllUser();
	
	/**
	 * Clears the context values. 
	 */
	void clear();
	
	/**
	 * Let the user restrict the context to local access only.
	 * A context that is restricted to local access won't be hidden and will not send/receive any filtering information.
	 */
	void restrictToLocalAccess();
	
}
