package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.IClone;

import java.io.Serializable;

/**
 * An element that may be part of a Query Context. 
 * 
 * A context value may have two usages:
 * <ul>  
 * <li>An active pivot context value may be source of information to process filtering. This includes Epoch and branch context value, and in our case branch context value.</li>
 * <li>Otherwise a user-provided context value may have no impact on the query except if a plugin or an user-defined method explicitly queries for the information and retrieves it. This typically holds for user authentication (context value is independent from the query execution and may be used to determine access rights).</li>
 * </ul>
 * 
 * Along with the {@link IContextValueAdapter}, this interface is used to
 * decode context values from transactions.
 * 
 *
 */
public interface IContextValue extends Serializable, IClone<IContextValue> {

	/**
	 * Implementing this method is necessary for providing the ability to lookup context values by type.
	 *  
	 * @return the interfaced implemented by this context value.
	 */
	public Class<? extends IContextValue> getContextInterface();
}
