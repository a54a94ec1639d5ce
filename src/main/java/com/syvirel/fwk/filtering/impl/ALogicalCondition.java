package com.syvirel.fwk.filtering.impl;

import java.util.Arrays;
import java.util.Collection;

import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;

/**
 * Base of the logical conditions, holding the combined conditions.
 */
public abstract class ALogicalCondition implements ILogicalCondition {

	private static final long serialVersionUID = 1747302117386542183L;

	protected final ICondition[] conditions;

	protected ALogicalCondition(ICondition... conditions) {
		// The array is kept as given, not copied. Later changes to it show in evaluate, equals and
		// hashCode.
		this.conditions = conditions;
	}

	protected ALogicalCondition(Collection<? extends ICondition> conditions) {
		this(conditions.toArray(new ICondition[conditions.size()]));
	}

	@Override
	public ICondition[] getConditions() {
		return conditions;
	}

	@Override
	public int hashCode() {
		// The type is the same for equal objects, since equals requires the same class, so
		// hashCode stays consistent with equals.
		return 31 * getType().hashCode() + Arrays.hashCode(conditions);
	}

	@Override
	public boolean equals(Object obj) {
		// Exact class match: a subclass holding the same conditions is not equal.
		return obj != null && obj.getClass() == getClass()
				&& Arrays.equals(conditions, ((ALogicalCondition) obj).conditions);
	}

	@Override
	public String toString() {
		return getType() + Arrays.toString(conditions);
	}

}
