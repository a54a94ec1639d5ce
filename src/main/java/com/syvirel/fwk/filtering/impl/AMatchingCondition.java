package com.syvirel.fwk.filtering.impl;

import java.util.Objects;

import com.syvirel.fwk.filtering.IMatchingCondition;

/**
 * Base of the matching conditions, holding the parameter tested objects are compared with.
 */
public abstract class AMatchingCondition implements IMatchingCondition {

	private static final long serialVersionUID = -2389651651468413190L;

	protected final Object matchingParameter;

	protected AMatchingCondition(Object matchingParameter) {
		this.matchingParameter = matchingParameter;
	}

	@Override
	public Object getMatchingParameter() {
		return matchingParameter;
	}

	/**
	 * Compares the tested object with the parameter. Numbers are compared by value whatever
	 * their class; other objects must be comparable with the parameter.
	 *
	 * @return a negative number, zero or a positive number as the object is lower than, equal to
	 *         or greater than the parameter
	 * @throws ClassCastException if they cannot be compared
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected int compareToParameter(Object object) {
		if (object instanceof Number && matchingParameter instanceof Number) {
			// Numbers are compared as doubles, so Integer 2 and Long 2L compare equal. Longs above
			// 2^53 can round: 9007199254740993L compares equal to 9007199254740992L.
			return Double.compare(((Number) object).doubleValue(), ((Number) matchingParameter).doubleValue());
		}
		// A null object throws NullPointerException here, so callers test null first. A number
		// against a non-number also lands here and may throw ClassCastException.
		return ((Comparable) object).compareTo(matchingParameter);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getType(), matchingParameter);
	}

	@Override
	public boolean equals(Object obj) {
		// The parameters are compared with equals, so EQUAL(2) and EQUAL(2L) are not equal, though
		// they meet the same objects.
		return obj != null && obj.getClass() == getClass()
				&& Objects.equals(matchingParameter, ((AMatchingCondition) obj).matchingParameter);
	}

	@Override
	public String toString() {
		return getType() + "(" + matchingParameter + ")";
	}

}
