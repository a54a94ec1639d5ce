package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IQuery;

/**
 * Base class of queries.
 *
 * @param <ResultType> the type of the result
 */
public abstract class AQuery<ResultType> implements IQuery<ResultType> {

	private static final long serialVersionUID = -6128392542735226312L;

	protected AQuery() {
	}

	@Override
	public String toString() {
		// getType comes from the subclass. This text is what QueryException appends to its
		// messages.
		return getClass().getSimpleName() + "[type=" + getType() + "]";
	}

}
