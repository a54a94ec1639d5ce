package com.syvirel.biz.pivot.query.impl;

import com.syvirel.fwk.query.impl.AQuery;

/**
 * The query that runs an action on the session of the version that executes it.
 *
 * @param <ResultType> the type of the result of the action
 * @param <ArgumentType> the type of the argument of the action
 */
public class ActivePivotSyncActionQuery<ResultType, ArgumentType> extends AQuery<ResultType> {
	private static final long serialVersionUID = -3938064599318880307L;

	/** The type of this query. */
	public static final String PLUGIN_KEY = "ActivePivotSyncActionQuery";

	/** The action. */
	protected ActivePivotSyncUtils.IAction<ResultType, ArgumentType> action;

	/** The argument of the action. */
	protected ArgumentType argument;

	/** Builds a query without action. */
	public ActivePivotSyncActionQuery() {
	}

	/**
	 * Builds the query of an action.
	 *
	 * @param action the action
	 * @param argument the argument of the action
	 */
	public ActivePivotSyncActionQuery(ActivePivotSyncUtils.IAction<ResultType, ArgumentType> action, ArgumentType argument) {
		// The action must be Serializable through its interface, but the argument type has no such
		// bound.
		this.action = action;
		this.argument = argument;
	}

	/** @return the action */
	public ActivePivotSyncUtils.IAction<ResultType, ArgumentType> getAction() {
		return action;
	}

	/** @return the argument of the action */
	public ArgumentType getArgument() {
		return argument;
	}

	@Override
	public String getType() {
		// The attached query reports this same key, so both resolve to one type.
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		// Only the action is shown here; the argument is left out.
		return "ActivePivotSyncActionQuery [action=" + action + "]";
	}
}
