package com.selsaren.trove;

import gnu.trove.list.TIntList;

/**
 * {@link TIntList} whose elements can also be read without bound check.
 */
public interface QIntList extends TIntList {

	/**
	 * @param offset the position of an element, which must be lower than the size
	 * @return the element at that position
	 */
	int getQuick(int offset);

}
