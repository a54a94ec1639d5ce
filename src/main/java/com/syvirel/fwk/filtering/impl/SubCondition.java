package com.syvirel.fwk.filtering.impl;

import java.util.Objects;

import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ISubCondition;

/**
 * Met by the objects whose value, read by the accessor, meets the condition.
 */
public class SubCondition implements ISubCondition {

	private static final long serialVersionUID = 1L;

	/** Type of the sub-conditions */
	public static final String TYPE = "SUB";

	protected final IAccessor accessor;

	protected final ICondition condition;

	public SubCondition(IAccessor accessor, ICondition condition) {
		this.accessor = accessor;
		this.condition = condition;
	}

	@Override
	public IAccessor getAccessor() {
		return accessor;
	}

	@Override
	public ICondition getCondition() {
		return condition;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean evaluate(Object object) {
		// The condition is given the value read by the accessor, not the object itself. An
		// exception from the accessor propagates out of evaluate.
		return condition.evaluate(accessor.getValue(object));
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal sub-conditions hash alike.
		return Objects.hash(accessor, condition);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SubCondition)) {
			return false;
		}
		final SubCondition other = (SubCondition) obj;
		return Objects.equals(accessor, other.accessor) && Objects.equals(condition, other.condition);
	}

	@Override
	public String toString() {
		// With toString values "price" and "> 10", this gives "price > 10".
		return accessor + " " + condition;
	}

}
