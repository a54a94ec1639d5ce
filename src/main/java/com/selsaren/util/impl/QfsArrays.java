package com.selsaren.util.impl;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class QfsArrays {

	/** Shared empty array of ints */
	public static final int[] EMPTY_INT_ARRAY = new int[0];

	private QfsArrays() {}

	/**
	 * @param componentType the type of the elements
	 * @param size the size of the array
	 * @return a new array of the given component type, filled with null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] genericArray(Class<T> componentType, int size) {
		// Array.newInstance builds an array of the real component type, so the unchecked cast
		// holds at run time.
		return (T[]) Array.newInstance(componentType, size);
	}

	/**
	 * @param elements the elements
	 * @return an array holding the elements, typed after them
	 */
	@SafeVarargs
	public static <T> T[] genericArray(T... elements) {
		// Returns the varargs array itself, not a copy; its type is the one inferred at the call.
		return elements;
	}

}
