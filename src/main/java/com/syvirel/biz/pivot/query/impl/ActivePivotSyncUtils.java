package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.fwk.QuartetException;

import java.io.Serializable;

/**
 * Runs actions on the session of a version of a cube, as queries of that version: an action runs
 * with the version's query executor, so it is monitored and limited like any query of the version.
 */
public class ActivePivotSyncUtils {

	/** Not instantiable. */
	protected ActivePivotSyncUtils() {
	}

	/**
	 * An action run on the session of a version.
	 *
	 * @param <ResultType> the type of the result
	 * @param <ArgumentType> the type of the argument given with the action
	 */
	public interface IAction<ResultType, ArgumentType> extends Serializable {

		/**
		 * Runs the action.
		 *
		 * @param session the session of the version
		 * @param argument the argument given with the action
		 * @return the result
		 * @throws QuartetException when the action fails
		 */
		ResultType execute(IActivePivotSession session, ArgumentType argument) throws QuartetException;
	}

	/**
	 * Base class of the actions.
	 *
	 * @param <ResultType> the type of the result
	 * @param <ArgumentType> the type of the argument given with the action
	 */
	public abstract static class AAction<ResultType, ArgumentType> implements IAction<ResultType, ArgumentType> {
		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			// ActivePivotSyncActionQuery.toString shows this class name. An anonymous action
			// prints its generated name, such as Outer$1.
			return getClass().getName();
		}
	}

	/**
	 * An action without argument.
	 *
	 * @param <ResultType> the type of the result
	 */
	public abstract static class ASimpleAction<ResultType> extends AAction<ResultType, Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public ResultType execute(IActivePivotSession session, Void argument) throws QuartetException {
			// The argument is always null for Void and is dropped.
			return execute(session);
		}

		/**
		 * Runs the action.
		 *
		 * @param session the session of the version
		 * @return the result
		 * @throws QuartetException when the action fails
		 */
		protected abstract ResultType execute(IActivePivotSession session) throws QuartetException;
	}

	/**
	 * An action without argument nor result.
	 */
	public abstract static class ANoArgAction extends AAction<Void, Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute(IActivePivotSession session, Void argument) throws QuartetException {
			execute(session);
			// Void has no instance, so null is the only value to return.
			return null;
		}

		/**
		 * Runs the action.
		 *
		 * @param session the session of the version
		 * @throws QuartetException when the action fails
		 */
		protected abstract void execute(IActivePivotSession session) throws QuartetException;
	}

	/**
	 * Runs an action on a version and waits for its result.
	 *
	 * @param version the version
	 * @param action the action
	 * @param argument the argument given to the action
	 * @return the result of the action
	 * @throws QuartetException when the version refuses the query or the action fails
	 */
	public static <ResultType, ArgumentType> ResultType activePivotSyncExec(
			IActivePivotVersion version,
			IAction<ResultType, ArgumentType> action,
			ArgumentType argument) throws QuartetException {
		// The action travels inside a query of the version and runs through the version's own
		// execute. The result of that query is the result of the action.
		return version.execute(new ActivePivotSyncActionQuery<ResultType, ArgumentType>(action, argument));
	}
}
