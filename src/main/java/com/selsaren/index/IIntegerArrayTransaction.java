package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

/**
 * The changes to a multi-version integer array before they are committed. It reads the values of
 * the most recent version with its own changes.
 */
public interface IIntegerArrayTransaction extends IIntegerArray, ITransaction {

	/**
	 * @param position a position
	 * @param value its new value
	 */
	void set(int position, int value);

}
