package com.selsaren.util;

import gnu.trove.TIntCollection;
import gnu.trove.procedure.TIntObjectProcedure;

/**
 * Map from int keys to several int values.
 *
 * @param <L> the collection holding the values of one key
 */
public interface IIntIntMultiMap<L extends TIntCollection> {

	/**
	 * Adds a value to the values of a key.
	 *
	 * @param key the key
	 * @param value the value
	 */
	void putValue(int key, int value);

	/**
	 * @return the number of keys
	 */
	int size();

	/**
	 * Calls the procedure with each key and its values, until it returns false.
	 *
	 * @param procedure the procedure
	 * @return false if the procedure stopped the iteration
	 */
	boolean forEachEntry(TIntObjectProcedure<L> procedure);

}
