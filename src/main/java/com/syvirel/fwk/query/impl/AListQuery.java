package com.syvirel.fwk.query.impl;

import java.util.List;

import com.syvirel.fwk.query.IListQuery;

/**
 * Base class of queries whose result is a list read one page at a time. By default the whole
 * list is returned.
 *
 * @param <E> the type of the elements of the result
 */
public abstract class AListQuery<E> extends AQuery<List<E>> implements IListQuery<E> {

	private static final long serialVersionUID = -1429398125622567187L;

	/** Index of the first element to return */
	protected int firstResult = 0;

	/** Maximum number of elements to return, negative for all */
	protected int maxResults = -1;

	/**
	 * By default paging starts at index 0 and returns every element.
	 */
	protected AListQuery() {
	}

	protected AListQuery(int firstResult, int maxResults) {
		this.firstResult = firstResult;
		// Values are stored unchecked. Any negative maxResults means the whole list from
		// firstResult on.
		this.maxResults = maxResults;
	}

	@Override
	public int getFirstResult() {
		return firstResult;
	}

	public void setFirstResult(int firstResult) {
		this.firstResult = firstResult;
	}

	@Override
	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

}
