package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;

/**
 * Context values holding the configuration information
 * of queries time limit of an MDX query
 *
 *
 */
public class QueriesTimeLimit
		extends AContextValue
		implements IQueriesTimeLimit {

	/** Serial ID */
	private static final long serialVersionUID = 985475258961601914L;
	/** Time limit in seconds. Default to -1 (i.e. no limit). */
	protected int timeLimitInSeconds = -1;

	/**
	 * No arg constructor
	 */
	public QueriesTimeLimit() {
		super();
	}

	/**
	 * Constructor with parameters
	 *
	 * @param timeLimitInSeconds the maximum time in seconds that can be spent executing a query.
	 */
	public QueriesTimeLimit(int timeLimitInSeconds) {
		super();
		// There is no range check. -1, the field default, means no limit.
		this.timeLimitInSeconds = timeLimitInSeconds;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueriesTimeLimit.class;
	}

	@Override
	public int getTimeLimitInSeconds() {
		return timeLimitInSeconds;
	}

	public void setTimeLimitInSeconds(int limit) {
		this.timeLimitInSeconds = limit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only the field compared in equals, which keeps the two consistent.
		result = prime * result + timeLimitInSeconds;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class comparison means a subclass instance never equals a QueriesTimeLimit.
		if (getClass() != obj.getClass()) {
			return false;
		}
		QueriesTimeLimit other = (QueriesTimeLimit) obj;
		if (timeLimitInSeconds != other.timeLimitInSeconds) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "QueriesTimeLimit [timeLimitInSeconds=" + timeLimitInSeconds + "]";
	}

	@Override
	public IQueriesTimeLimit clone() {
		// The cast holds only while super.clone returns an instance of the runtime class.
		QueriesTimeLimit clone = (QueriesTimeLimit) super.clone();
		clone.timeLimitInSeconds = this.timeLimitInSeconds ;
		return clone;
	}
}
