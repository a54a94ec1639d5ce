package com.syvirel.fwk.query;

import java.util.List;

/**
 * A query whose result is a list that can be read one page at a time.
 *
 * @param <E> the type of the elements of the result
 */
public interface IListQuery<E> extends IQuery<List<E>> {

	/** @return the index of the first element to return */
	int getFirstResult();

	/** @return the maximum number of elements to return, or a negative number for all */
	int getMaxResults();

}
