package com.selsaren.dic.impl;

import com.selsaren.dic.IWritableDictionary;

import java.util.Arrays;

/**
 * Hash dictionary of objects: each distinct key (by {@link Object#equals(Object)}) gets the next
 * dense position, kept as long as the dictionary lives. The key storage holds 2^order keys and the
 * table 2^(order+1) slots.
 * <p>
 * Reads are safe while one thread maps; concurrent mappings must be synchronized by the caller.
 *
 * @param <K> the type of the keys
 */
public class Dictionary<K> extends AbstractHash implements IWritableDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** The keys, by position */
	protected K[] keys;

	/** The hash codes of the keys, by position */
	protected int[] hashes;

	/** The key storage holds 2^order keys */
	protected int order;

	/** Creates a dictionary with the default capacity */
	public Dictionary() {
		super(true);
	}

	/**
	 * @param initialCapacity number of keys held before the first growth
	 */
	public Dictionary(int initialCapacity) {
		super(true, initialCapacity);
	}

	/**
	 * @param initialCapacity number of keys held before the first growth
	 */
	public Dictionary(long initialCapacity) {
		// The long is clamped to 2^29 before the int cast.
		super(true, (int) Math.min(initialCapacity, 1 << 29));
	}

	/**
	 * @param isTransient true for keys kept as plain references
	 */
	public Dictionary(boolean isTransient) {
		super(isTransient);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void initKeys(int capacity) {
		int order = 0;
		// Smallest power of two of at least the capacity: a capacity of 10 gives order 4, which
		// holds 16 keys.
		while ((1 << order) < capacity) {
			order++;
		}
		this.order = order;
		this.keys = (K[]) new Object[1 << order];
		this.hashes = new int[1 << order];
	}

	@Override
	protected void expandKeys(int capacity) {
		if (keys.length < capacity) {
			int order = this.order;
			// The long shift keeps the comparison from overflowing at high orders.
			while ((1L << order) < capacity) {
				order++;
			}
			// The copies keep every key at its position.
			this.keys = Arrays.copyOf(keys, 1 << order);
			this.hashes = Arrays.copyOf(hashes, 1 << order);
			this.order = order;
		}
	}

	@Override
	public int keyCapacity() {
		return keys.length;
	}

	@Override
	public int readHashCode(int position) {
		return hashes[position];
	}

	/**
	 * Hash code of a key, scrambled so that the low bits used to pick a slot depend on all the
	 * bits of {@link Object#hashCode()}.
	 *
	 * @param key a key, possibly null
	 * @return its hash code
	 */
	public int hashCode(K key) {
		// A null key is allowed and hashes to 0.
		int h = key == null ? 0 : key.hashCode();
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	/**
	 * @param recorded a key of the dictionary
	 * @param key a key looked for
	 * @return true when both are the same key
	 */
	protected boolean equals(K recorded, K key) {
		// Identity is checked first, which also matches null with null.
		return recorded == key || (recorded != null && recorded.equals(key));
	}

	@Override
	public K read(int position) {
		return keys[position];
	}

	@Override
	public int getPosition(K key) {
		final int hash = hashCode(key);
		// The size is read first: the entries below it are complete in the table read next.
		final int size = size();
		final HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		int slot = hash;
		while (true) {
			slot &= mask;
			final int address = hashTable.read(slot);
			// An address at or above the size read earlier belongs to a key whose mapping is not
			// yet published, so the key counts as absent.
			if (address == -1 || address >= size) {
				return -1;
			}
			if (hashes[address] == hash && equals(keys[address], key)) {
				return address;
			}
			++slot;
		}
	}

	@Override
	public int map(K key) {
		final int hash = hashCode(key);
		HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		final int currentSize = size();
		int slot = hash;
		while (true) {
			slot &= mask;
			final int address = hashTable.read(slot);
			if (address == -1) {
				if (currentSize >= keyCapacity()) {
					expandKeys(currentSize + 1);
				}
				// Write order: key, then hash, then slot, then size. Readers bounded by the size
				// never see a half written entry.
				keys[currentSize] = key;
				hashes[currentSize] = hash;
				hashTable.write(slot, currentSize);
				// The table is kept at most half full and doubles once the new address reaches
				// half of its slots.
				if (currentSize >= (hashTable.length() >> 1)) {
					this.hashTable = expandHashTable(hashTable);
				}
				setSize(currentSize + 1);
				return currentSize;
			}
			if (hashes[address] == hash && equals(keys[address], key)) {
				return address;
			}
			++slot;
		}
	}

	@Override
	public void clear() {
		clearHash();
		// Keys are set to null so they are no longer referenced. Hash codes stay, but reads are
		// bounded by the size and new mappings overwrite them.
		Arrays.fill(keys, null);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0, n = size(); i < n; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(i).append('=').append(keys[i]);
		}
		return sb.append(']').toString();
	}
}
