/*
 * Gives context values a shallow copy through Object.clone and makes each subclass define its own
 * equals and hashCode.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Abstract extension of {@link IContextValue} that provides a default {@link IContextValue#clone()}
 * implementation.
 *
 */
public abstract class AContextValue implements IContextValue {

	/** Serialization id */
	private static final long serialVersionUID = -8101163655036794355L;

	@Override
	public IContextValue clone() {
		try {
			// Object.clone throws CloneNotSupportedException unless the runtime class implements
			// Cloneable; that case is rethrown as an unchecked QuartetRuntimeException.
			return (IContextValue) super.clone();
		}
		catch(CloneNotSupportedException e) {
			throw new QuartetRuntimeException("Context value implementation does not support cloning.", e);
		}
	}

	@Override
	public abstract boolean equals(Object other);

	@Override
	public abstract int hashCode();

}
