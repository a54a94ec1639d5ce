package com.syvirel.biz.pivot.security;

import com.syvirel.biz.pivot.context.IContextValue;

import java.io.Serializable;
import java.util.List;

/**
 * An entitlement: the context values a role or a user is given.
 */
public interface IEntitlement extends Serializable {

	/** @return the context values of the entitlement (may be null) */
	List<IContextValue> getContexts();
}
