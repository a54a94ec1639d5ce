package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.dic.impl.AbstractHash;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Arrays;

/**
 * Exact dictionary implementation for the initial locations associated to a
 * given pattern.
 *
 */
public class ExactLocationDictionary extends AbstractHash implements
		ILocationList {

	/** The dictionary pattern, i.e. the definition of dimensions. */
	protected final ILocationPattern pattern;

	/** Equals to the dictionary pattern count. */
	protected final int coordinateCount;

	/** The associated (i.e., input) location list. */
	protected final ILocationList source;

	/** The dictionary keys, {@link #getCoordinate(int, int, int)}. */
	protected Object[][] keys;

	/** The dictionary hash, {@link #getPosition(int, Object[])}. */
	protected int[] hashes;

	/**
	 * Constructor.
	 * 
	 * @param pattern
	 *            The dictionary pattern.
	 * @param source
	 *            The input location list this dictionary is derived from.
	 * @param isTransient
	 *            True for a transient dictionary (the keys are stored with Java
	 *            references), false for a serializable dictionary.
	 */
	public ExactLocationDictionary(ILocationPattern pattern,
			ILocationList source, boolean isTransient) {

		super(isTransient);

		this.pattern = pattern;
		this.source = source;

		// Keys are arrays of this length, ordered along the pattern.
		this.coordinateCount = pattern.getPatternCount();

	}

	/** Initialize arrays to a given capacity. */
	protected void initKeys(int capacity) {

		// keys and hashes are parallel arrays indexed by record position. They stay null until
		// this runs.
		keys = new Object[capacity][];
		hashes = new int[capacity];

	}

	/**
	 * Extract the coordinates of the given point position based on the pattern.
	 * 
	 * @param sourcePosition
	 *            the point position in the source LocationList to transfer
	 * @param coordinates
	 *            the destination buffer
	 */
	public void transferCoordinates(int sourcePosition, Object[] coordinates) {
		// coordinates must hold at least coordinateCount slots. Slot i receives the member at the
		// pattern's i-th hierarchy and level.
		for (int i = 0; i < coordinateCount; i++) {
			Object element = source.getCoordinate(sourcePosition,
					pattern.getHierarchy(i), pattern.getLevel(i));
			coordinates[i] = element;
		}

	}

	/**
	 * Compute the hash code of a given (input) coordinates.
	 * 
	 * @param coordinates
	 *            The input coordinates (ordered along the pattern).
	 * @return The computed hash code value.
	 */
	public int computeHashCode(Object[] coordinates) {
		int h = 1;

		int patternCount = pattern.getPatternCount();
		for (int i = 0; i < patternCount; i++) {
			Object element = coordinates[i];
			// Same 31-multiplier scheme as List.hashCode, but null elements add a fixed nonzero
			// constant instead of 0.
			h = 31 * h + (element == null ? -1589750632 : element.hashCode());
		}

		// Murmur3 finalizer mix, protects against bad hash functions
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h;
	}

	/**
	 * Test the equality between the key associated to the given position in the
	 * dictionary and the the given coordinates.
	 * 
	 * @param position
	 *            The dictionary position of the key to test.
	 * @param coordinates
	 *            The coordinates to compare with the key at the given position.
	 * @return Whether both key and coordinates are equal.
	 */
	protected boolean equals(int position, Object[] coordinates) {
		Object[] record = keys[position];
		for (int i = 0; i < coordinateCount; i++) {
			Object a = record[i];
			Object b = coordinates[i];
			// Elements are compared by identity, so equal but distinct objects make different
			// keys.
			if (a != b) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @param buffer
	 *            A reusable coordinates buffer, overwritten with the
	 *            coordinates extracted from the source.
	 */
	public int getPosition(int sourcePointPosition, Object[] buffer) {

		// Size is read once. Records appended after this point count as absent for this lookup.
		int size = size();
		HashTable hashTable = this.hashTable;

		// Extract the coordinates
		transferCoordinates(sourcePointPosition, buffer);

		// Extract the hash code;
		int hash = computeHashCode(buffer);

		// Masking each step wraps probing back to slot 0 after the last slot.
		int position = hash;
		int maxSlot = hashTable.mask();

		while (true) {

			// Get the absolute position inside the table array
			position = position & maxSlot;

			// Look for a key map that partially match the given criteria.
			int recordedAddress = hashTable.read(position);

			// Reach the end of the search, no matching is found.
			if (recordedAddress == -1) {
				return -1;
			}

			// Records beyond the current size are not visible yet.
			if (recordedAddress >= size) {
				return -1;
			}

			// Retrieve the hash code stored along the record address
			int recordedHash = readHashCode(recordedAddress);

			// Compare hashes
			if (recordedHash == hash
					&& equals(recordedAddress, buffer) == true) {
				// The match is found, break out of the loop.
				return recordedAddress;
			}

			// The match is not found, continue the linear probing.
			position++;
		}
	}

	/**
	 * @param buffer
	 *            A reusable coordinates buffer, overwritten with the
	 *            coordinates extracted from the source.
	 */
	public int map(int sourcePointPosition, Object[] buffer) {

		// Returns the position of an equal key, or appends the key at position size() and returns
		// that. Positions stay dense, from 0 to size-1, in insertion order.
		HashTable hashTable = this.hashTable;

		// Extract the coordinates
		transferCoordinates(sourcePointPosition, buffer);

		// compute the hash code;
		int hash = computeHashCode(buffer);

		// Initialize the position and the probing loop,
		// use hash as a start.
		int mask = hashTable.mask();
		int currentSize = size();

		int slot = hash;
		while (true) {

			// Get the absolute position inside the table array
			slot = slot & mask;

			// Look for a key map that partially match the given criteria.
			int recordedPosition = hashTable.read(slot);

			// If the entry is not found, create a new one.
			if (recordedPosition == -1) {

				// Copy the key associated with this key-mapping in the key
				// array.
				if (currentSize >= keyCapacity()) {
					// Grows keys and hashes together by doubling, e.g. capacity 8 becomes 16 when
					// the ninth record arrives.
					expandKeys(currentSize + 1);
				}
				// The key is copied, so the caller may reuse buffer.
				storeKey(currentSize, buffer);
				// Store the record address inside the table.
				hashTable.write(slot, currentSize);
				hashes[currentSize] = hash;

				// Expand table if crowding
				if (currentSize >= hashTable.length() >> 1) {
					hashTable = expandHashTable(hashTable);
					this.hashTable = hashTable;
				}

				// Update the number of records.
				setSize(currentSize + 1);

				return currentSize;
			}

			// The entry is not null, try to match with the new key
			int recordedHash = hashes[recordedPosition];

			if (recordedHash == hash
					&& equals(recordedPosition, buffer) == true) {
				return recordedPosition;
			}

			// The match is not found, continue the linear probing.
			slot++;
		}

	}

	/** Store the given coordinates into records at the given position. */
	protected void storeKey(int position, Object[] coordinates) {

		// Copy the key associated with this key-mapping in the key array.
		Object[] record = new Object[coordinateCount];
		for (int i = 0; i < coordinateCount; i++) {
			record[i] = coordinates[i];
		}
		this.keys[position] = record;
	}

	/** Double key and hash arrays if they are smaller than a given capacity. */
	protected void expandKeys(int capacity) {
		int[] oldHashes = hashes;
		Object[][] oldKeys = keys;
		int currentCapacity = oldHashes.length;

		// Expand arrays
		if (currentCapacity < capacity) {
			// Doubling is done in long and capped at Integer.MAX_VALUE so the int length cannot
			// overflow.
			this.hashes = Arrays.copyOf(oldHashes,
					(int) Math.min((long) oldHashes.length * 2,
							Integer.MAX_VALUE));
			this.keys = Arrays.copyOf(oldKeys,
					(int) Math.min((long) oldKeys.length * 2,
							Integer.MAX_VALUE));
		}
	}

	/**
	 * Read the hash code value of a given position in the dictionary.
	 * 
	 * @param position
	 *            The position of the hash code.
	 * @return The hash code.
	 */
	public int readHashCode(int position) {
		return hashes[position];
	}

	/**
	 * @return The capacity of the key array.
	 */
	public int keyCapacity() {
		return keys.length;
	}

	// LocationList interface

	@Override
	public int getLocationCount() {
		return size();
	}

	@Override
	public int getHierarchyCount(int position) {
		return pattern.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return pattern.getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		// Maps (hierarchy, level) to the index within the pattern-ordered key array.
		int coordinateIndex = pattern.getPatternIndex(hierarchyIdx, levelIndex);
		return keys[position][coordinateIndex];
	}

	@Override
	public ILocation getLocation(int position) {
		return pattern.generate(keys[position]);
	}

	public void forEachLocation(IIndexProcedure procedure) {
		int numLocations = size();
		// Iteration stops early once the procedure returns false.
		for (int i = 0; i < numLocations && procedure.execute(i); ++i) {
		}
	}

	public void forEachLocation(ILocationProcedure procedure) {
		int numLocations = size();
		for (int i = 0; i < numLocations && procedure.execute(getLocation(i), i); ++i) {
		}
	}

}
