package com.selsaren.pivot.util.impl;

import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;

/**
 * Entry List
 * 
 *
 * @param <K> Key value type
 * @param <V> Value type
 */
public class EntryList<K, V> {

	/** Default capacity */
	public static final int DEFAULT_CAPACITY = 2;

	/** Current size */
	protected int size;
	/** Storage for keys */
	protected K[] keys;
	/** Storage for values */
	protected V[] vals;

	/**
	 * Constructor with default initial capacity.
	 */
	public EntryList() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Constructor.
	 * 
	 * @param initialCapacity initial capacity
	 */
	@SuppressWarnings("unchecked")
	public EntryList(int initialCapacity) {
		// Capacity is always a power of two taken from the order, e.g. order 3 gives 8 slots.
		int targetCapacity = 1 << UnsafeUtil.getOrder(initialCapacity);
		this.keys = (K[]) new Object[targetCapacity];
		this.vals = (V[]) new Object[targetCapacity];
	}

	/**
	 * Constructor.
	 * 
	 * @param key Key
	 * @param val Value
	 */
	public EntryList(K key, V val) {
		this(DEFAULT_CAPACITY);
		this.add(key, val);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param other Other list
	 */
	public EntryList(EntryList<K, V> other) {
		this(other.size);
		this.addAll(other);
	}

	/**
	 * Expand storage arrays to target size.
	 * 
	 * @param targetSize Target size
	 */
	@SuppressWarnings("unchecked")
	protected void expand(int targetSize) {
		// 1. Next power of 2
		int targetCapacity = 1 << UnsafeUtil.getOrder(targetSize);
		// 2. Resize if necessary
		if (targetCapacity > this.keys.length) {
			// Arrays.copyOf pads with null, so slots at or past size always read as null.
			this.keys = Arrays.copyOf(keys, targetCapacity);
			this.vals = Arrays.copyOf(vals, targetCapacity);
		}
	}

	/**
	 * Ensure space for one more entry.
	 */
	protected void ensureSpace() {
		// Expand on demand
		final int size = this.size;
		if (size == this.keys.length) {
			// Grows only when full; expand rounds up, so the list doubles rather than growing by
			// one.
			this.expand(size + 1);
		}
	}

	/**
	 * Set key and value at given list position.
	 * 
	 * @param index Position
	 * @param key Key
	 * @param val Value
	 */
	public void set(int index, K key, V val) {

		// Setting past the end grows the list. Skipped positions between the old size and index
		// stay null keys and values.
		if (index >= size) {
			expand(index + 1);
			size = index + 1;
		}

		this.keys[index] = key;
		this.vals[index] = val;
	}

	/**
	 * Add a key and its associated value.
	 * 
	 * @param key Key
	 * @param val Value
	 */
	public void add(K key, V val) {
		// Ensure space
		this.ensureSpace();
		final int size = this.size;
		// Add at position size
		this.keys[size] = key;
		this.vals[size] = val;
		// Increase size
		this.size = size + 1;
	}

	/**
	 * Append all entries from other list.
	 * 
	 * @param other Other list
	 */
	public void addAll(EntryList<K, V> other) {
		// Ensure space for all entries
		final int currentSize = this.size;
		// Expanding once up front avoids repeated growth in the loop.
		final int targetSize = currentSize + other.size;
		this.expand(targetSize);
		// Add all entries
		final int numOthers = other.size;
		// Appending a list to itself works: slots 0..n-1 are read, n..2n-1 written, and numOthers
		// is read before size changes.
		for (int i = 0; i < numOthers; ++i) {
			this.keys[currentSize + i] = other.keys[i];
			this.vals[currentSize + i] = other.vals[i];
		}
		this.size = targetSize;
	}

	/**
	 * Get key value at given position. No bounds checking.
	 * 
	 * @param index Index
	 * @return Key value
	 */
	public K getKeyQuick(int index) {
		// An index at or past size but within capacity returns null; past capacity it throws.
		return this.keys[index];
	}

	/**
	 * Get value at given position. No bounds checking.
	 * 
	 * @param index Index
	 * @return Value
	 */
	public V getValueQuick(int index) {
		return this.vals[index];
	}

	/**
	 * @return size.
	 */
	public int size() {
		return this.size;
	}
}
