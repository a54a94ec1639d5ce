package com.syvirel.fwk.ordering;

import java.util.List;

/**
 * A comparator putting given objects first and given objects last, each in the given order.
 *
 * @param <T> the type of the compared objects
 */
public interface ICustomComparator<T> extends IComparator<T> {

	/** @return the objects put first, in order */
	List<T> getFirstObjects();

	/** @return the objects put last, in order */
	List<T> getLastObjects();

}
