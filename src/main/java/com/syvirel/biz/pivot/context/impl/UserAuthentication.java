package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IUserAuthentication;

/**
 * Default implementation of {@link IUserAuthentication}: the name of the user a query runs for.
 */
public class UserAuthentication extends AContextValue implements IUserAuthentication {
	private static final long serialVersionUID = -6026618287106335342L;

	/** The name of the user. */
	protected final String name;

	/**
	 * Builds a value.
	 *
	 * @param name the name of the user
	 */
	public UserAuthentication(String name) {
		this.name = name;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IUserAuthentication.class;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IUserAuthentication clone() {
		return (IUserAuthentication) super.clone();
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return java.util.Objects.equals(name, ((UserAuthentication) obj).name);
	}

	@Override
	public String toString() {
		return "UserAuthentication [name=" + name + "]";
	}
}
