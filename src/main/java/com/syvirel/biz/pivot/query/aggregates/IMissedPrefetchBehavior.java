package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.context.IContextValue;

/**
 * <p>
 * Behavior that avoid the scenario that a query is using partial values while cache is intended to be full. In other
 * cases, it helps detect bugs.
 * </p>
 * <p>
 * There are 3 {@link Behavior behaviors} for controlling this :
 * <ul>
 * <li><b>SILENT</b> : When an operation acts, the prefetch is checked to assure that the values
 * or the values of embarked measures are included. If not, fallback computation is made but no
 * warning is emitted.</li>
 * <li><b>WARN</b> : When an operation acts, the prefetch is checked to assure that the values
 * or the values of embarked measures are included. If not, fallback computation is made and a
 * warning is emitted.</li>
 * <li><b>THROW</b> : When an operation acts, the prefetch is checked to assure that the values
 * or the values of embarked measures are included. If not, Exception is thrown and fallback
 * computation is made.</li>
 * </ul>
 * </p>
 *
 * 
 */
public interface IMissedPrefetchBehavior extends IContextValue {

	/** Expected behavior on prefetch miss. */
	enum Behavior {
		/**
		 * Falls back to computing the value without reporting.
		 */
		SILENT,
		/**
		 * Falls back to computing the value and logs a warning; this is the default.
		 */
		WARN,
		/**
		 * Throws on a prefetch miss so that partial cache use shows up.
		 */
		THROW;
	}

	/** The default behavior when a prefetch is missed. */
	Behavior DEFAULT_BEHAVIOR = Behavior.WARN;

	/** @return the way to behave on error. */
	Behavior getBehavior();

}
