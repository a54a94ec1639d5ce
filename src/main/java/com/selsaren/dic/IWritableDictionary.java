package com.selsaren.dic;

/**
 * A dictionary new keys can be added to.
 *
 * @param <K> the type of the keys
 */
public interface IWritableDictionary<K> extends IDictionary<K> {

	/**
	 * Maps a key: a key already present keeps its position, a new key gets the position equal to
	 * the size before the call.
	 *
	 * @param key the key to map
	 * @return the position of the key
	 */
	int map(K key);

	/**
	 * Removes all the keys; positions start again from 0.
	 */
	void clear();

	/**
	 * A dictionary of primitive long keys.
	 */
	interface ILongDictionary extends IWritableDictionary<Long> {

		/**
		 * Maps a primitive key.
		 *
		 * @param key the key to map
		 * @return the position of the key
		 */
		int map(long key);

		/**
		 * @param key a key
		 * @return the position of the key, or -1 if it is not in the dictionary
		 */
		int getPosition(long key);

		/**
		 * @param position a position in [0, size)
		 * @return the key at that position
		 */
		long readLong(int position);
	}

}
