package com.selsaren.dic.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base of the open addressing hash structures: a table of slots holding the addresses of the
 * keys (-1 for a free slot), probed linearly from the hash of a key. Subclasses store the keys and
 * their hash codes at dense addresses 0 .. size-1 and say how to grow that storage.
 * <p>
 * The size is written last when a key is added, so a reader bounded by {@link #size()} never sees
 * a half written entry.
 */
public abstract class AbstractHash implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Number of keys the storage holds before its first growth */
	public static final int DEFAULT_CAPACITY = 16;

	/** True when the keys are kept as plain references, false when the structure is serialized */
	protected final boolean isTransient;

	/** The table of slots */
	protected HashTable hashTable;

	/** Number of keys */
	protected volatile int size;

	/** Creates a transient hash with the default capacity. */
	public AbstractHash() {
		this(true);
	}

	/**
	 * @param isTransient true for keys kept as plain references
	 */
	public AbstractHash(boolean isTransient) {
		this(isTransient, DEFAULT_CAPACITY);
	}

	/**
	 * @param isTransient true for keys kept as plain references
	 * @param initialCapacity number of keys held before the first growth
	 */
	public AbstractHash(boolean isTransient, int initialCapacity) {
		this.isTransient = isTransient;
		// Example: a capacity of 10 gives the smallest power of two of at least 20 slots, which is
		// 32. A capacity of 16 also gives 32 slots.
		final int capacity = Math.max(1, initialCapacity);
		// The table has at least twice as many slots as keys, so it is at most half full.
		this.hashTable = createHashTable(Long.highestOneBit((long) capacity * 2 - 1) << 1);
		// This subclass method runs before the subclass constructor body, so subclass fields still
		// hold their default values here.
		initKeys(capacity);
	}

	/**
	 * Allocates the key storage.
	 *
	 * @param capacity number of keys the storage holds
	 */
	protected abstract void initKeys(int capacity);

	/**
	 * Grows the key storage so that it holds at least the given number of keys.
	 *
	 * @param capacity minimal number of keys
	 */
	protected abstract void expandKeys(int capacity);

	/**
	 * @return the number of keys the storage holds
	 */
	public abstract int keyCapacity();

	/**
	 * @param position address of a key
	 * @return the hash code recorded for that key
	 */
	public abstract int readHashCode(int position);

	/**
	 * @return the number of keys
	 */
	public int size() {
		return size;
	}

	/**
	 * @return true when there is no key
	 */
	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * @param size the new number of keys
	 */
	protected void setSize(int size) {
		this.size = size;
	}

	/**
	 * @param length number of slots, a power of two
	 * @return a table whose slots are all free
	 */
	public HashTable createHashTable(long length) {
		// The table is capped at 2^30 slots, so the int cast cannot overflow.
		return new HashTable((int) Math.min(length, 1 << 30));
	}

	/**
	 * Creates a table twice as large and places again every address of the given table, at the
	 * hash code recorded for it.
	 *
	 * @param hashTable the full table
	 * @return the larger table
	 */
	protected HashTable expandHashTable(HashTable hashTable) {
		// Addresses are placed again from their recorded hash codes, so keys are not hashed again.
		// Probing wraps around through the mask.
		final HashTable expanded = createHashTable((long) hashTable.length() << 1);
		final int mask = expanded.mask();
		final int length = hashTable.length();
		for (int s = 0; s < length; ++s) {
			final int address = hashTable.read(s);
			if (address != -1) {
				int slot = readHashCode(address);
				while (true) {
					slot &= mask;
					if (expanded.read(slot) == -1) {
						expanded.write(slot, address);
						break;
					}
					++slot;
				}
			}
		}
		return expanded;
	}

	/**
	 * Frees every slot and sets the size to 0.
	 */
	protected void clearHash() {
		// Only the table and the size are reset. Subclasses clear their own key storage.
		hashTable.clear();
		setSize(0);
	}

	/**
	 * A table of slots. Each slot holds the address of a key, or -1 when it is free.
	 */
	public static class HashTable implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The slots */
		protected final int[] slots;

		/**
		 * @param length number of slots, a power of two
		 */
		public HashTable(int length) {
			this.slots = new int[length];
			// A slot of -1 is free. 0 is a valid address, so the slots cannot stay zero-filled.
			Arrays.fill(slots, -1);
		}

		/**
		 * @param slot a slot index
		 * @return the address in the slot, -1 when free
		 */
		public int read(int slot) {
			return slots[slot];
		}

		/**
		 * @param slot a slot index
		 * @param address the address to store
		 */
		public void write(int slot, int address) {
			slots[slot] = address;
		}

		/**
		 * @return the mask that turns a hash into a slot index
		 */
		public int mask() {
			// This is a valid mask only because the length is a power of two.
			return slots.length - 1;
		}

		/**
		 * @return the number of slots
		 */
		public int length() {
			return slots.length;
		}

		/** Frees every slot */
		public void clear() {
			Arrays.fill(slots, -1);
		}
	}
}
