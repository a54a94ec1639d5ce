package com.syvirel.fwk.types;

import java.util.Collection;
import java.util.Set;

/**
 * A set of values indexed by their key.
 *
 * @param <T> the type of the values
 */
public interface IPlugin<T> {

	/**
	 * @param key a key; a key given in several parts is the list of its parts
	 * @return the value of that key, or null if there is none
	 */
	T valueOf(Object... key);

	/** @return all values */
	Collection<T> values();

	/** @return all keys */
	Set<Object> keys();

	/**
	 * @param key a key
	 * @return true if a value exists for that key
	 */
	boolean isValid(Object key);

}
