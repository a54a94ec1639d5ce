package com.selsaren.dic;

import java.io.Serializable;

/**
 * A dictionary gives each distinct key a dense, stable position: the first key mapped gets
 * position 0, the next new key position 1, and a key keeps its position for the life of the
 * dictionary.
 *
 * @param <K> the type of the keys
 */
public interface IDictionary<K> extends Serializable {

	/**
	 * @return the number of keys in the dictionary
	 */
	int size();

	/**
	 * @return true when no key is in the dictionary
	 */
	boolean isEmpty();

	/**
	 * @param position a position in [0, size)
	 * @return the key stored at that position
	 */
	K read(int position);

	/**
	 * @param key a key
	 * @return the position of the key, or -1 if the key is not in the dictionary
	 */
	int getPosition(K key);

}
