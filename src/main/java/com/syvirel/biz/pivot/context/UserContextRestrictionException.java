/*
 * Unchecked exception for when the execution context forbids reading user context values: the
 * no-argument form refuses them all, the typed form names the one refused context value type.
 */
package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.QuartetRuntimeException;

public class UserContextRestrictionException extends QuartetRuntimeException {

	private static final long serialVersionUID = -2008062249953373105L;
	
	/**
	 * Null when the no-argument constructor was used, so callers of getContextType must allow for
	 * null.
	 */
	protected final Class<? extends IContextValue> contextType;

	public UserContextRestrictionException() {
		super("The current execution context does not allow global access to user context values.");
		this.contextType = null;
	}

	public UserContextRestrictionException(Class<? extends IContextValue> contextType) {
		// The type must not be null, since getCanonicalName is called on it while building the
		// message.
		super("The current execution context does not allow access to context values of type: " 
				+ contextType.getCanonicalName());
		this.contextType = contextType;
	}

	public Class<? extends IContextValue> getContextType() {
		return contextType;
	}
}
