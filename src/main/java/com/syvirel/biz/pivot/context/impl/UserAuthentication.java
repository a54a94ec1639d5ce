package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IUserAuthentication;

/**
 * Default implementation of {@link IUserAuthentication}: the name of the user a query runs for.
 */
public class UserAuthentication extends ANamedContextValue implements IUserAuthentication {
	private static final long serialVersionUID = -6026618287106335342L;

	/**
	 * Builds a value.
	 *
	 * @param name the name of the user
	 */
	public UserAuthentication(String name) {
		super(name);
	}

	/**
	 * The value is registered under its interface, so lookups by IUserAuthentication find it.
	 */
	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IUserAuthentication.class;
	}

	@Override
	public IUserAuthentication clone() {
		return (IUserAuthentication) super.clone();
	}
}
