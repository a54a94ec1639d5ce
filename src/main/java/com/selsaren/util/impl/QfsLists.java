package com.selsaren.util.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List helpers.
 */
public class QfsLists {

	private QfsLists() {}

	/**
	 * @param size the size of the list
	 * @return a new modifiable list holding size null elements, whose elements can be set
	 */
	public static <T> List<T> createList(int size) {
		// nCopies gives an immutable list; copying it into an ArrayList allows set, e.g. size 3
		// gives [null, null, null].
		return new ArrayList<>(Collections.nCopies(size, (T) null));
	}

}
