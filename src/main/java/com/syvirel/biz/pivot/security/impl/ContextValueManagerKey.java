/*
 * Immutable key that pairs a pivot id with a context-value interface class. ContextValueManager
 * uses it to key each identifier's transient context values, so each identifier keeps one value
 * per pivot and interface. Both fields feed equals and hashCode. The constructor rejects nulls, so
 * those methods can dereference the fields without checks.
 */
package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.context.IContextValue;

/**
 * Key class for the context value managers
 * It is made of a pivot identifier,  and a class
 */
public final class ContextValueManagerKey {

	public final String pivotId;
	public final Class<? extends IContextValue> implementation;

	/**
	 * Constructor.
	 * 
	 * @param pivotId
	 * @param implementation
	 * @throws IllegalArgumentException
	 *             if pivotId or implementation is null.
	 */
	public ContextValueManagerKey(String pivotId, Class<? extends IContextValue> implementation) throws IllegalArgumentException {
		// fail-fast tests
		if (pivotId == null) {
			throw new IllegalArgumentException("the parameter 'pivot' must be not-null.");
		}
		if (implementation == null) {
			throw new IllegalArgumentException("the parameter 'implementation' must be not-null.");
		}
		this.pivotId = pivotId;
		this.implementation = implementation;
	}

	@Override
	public int hashCode() {
		// Folds both hashes with the usual 31 multiplier: result = 961 +
		// 31*implementation.hashCode() + pivotId.hashCode(), with int overflow wrapping silently.
		final int prime = 31;
		int result = 1;
		result = prime * result + implementation.hashCode();
		result = prime * result + pivotId.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class is final, so comparing exact classes behaves the same as an instanceof check.
		if (getClass() != obj.getClass())
			return false;
		ContextValueManagerKey other = (ContextValueManagerKey) obj;
		if (!implementation.equals(other.implementation))
			return false;
		if (!pivotId.equals(other.pivotId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ContextValueManagerKey [pivotId=");
		builder.append(pivotId);
		builder.append(", implementation=");
		// Only the simple class name is printed, so keys for same-named classes in different
		// packages print alike though they are unequal.
		builder.append(implementation.getSimpleName());
		builder.append("]");
		return builder.toString();
	}

}
