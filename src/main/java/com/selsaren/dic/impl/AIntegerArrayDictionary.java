package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;

import java.util.Arrays;

/**
 * Hashing of integer arrays over a storage that subclasses provide: points get dense positions in
 * the order they are first mapped and keep them.
 */
public abstract class AIntegerArrayDictionary extends AbstractHash implements IWritableIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** Hash codes of the points, by position */
	protected int[] hashes;

	/**
	 * @param initialCapacity number of points held before the first growth
	 */
	protected AIntegerArrayDictionary(int initialCapacity) {
		super(true, initialCapacity);
	}

	/**
	 * @param isTransient true for points kept as plain references
	 * @param initialCapacity number of points held before the first growth
	 */
	protected AIntegerArrayDictionary(boolean isTransient, int initialCapacity) {
		super(isTransient, initialCapacity);
	}

	/**
	 * Hash code of the coordinates of a point.
	 *
	 * @param point coordinates
	 * @return the hash code
	 */
	public static int hash(int[] point) {
		int h = 1;
		for (int c = 0, len = point.length; c < len; ++c) {
			h = 31 * h + point[c];
		}
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}

	/**
	 * Allocates the storage of the points.
	 *
	 * @param capacity number of points
	 */
	protected abstract void initPoints(int capacity);

	/**
	 * Grows the storage of the points.
	 *
	 * @param capacity number of points
	 */
	protected abstract void expandPoints(int capacity);

	/**
	 * @return the number of points the storage holds
	 */
	protected abstract int pointCapacity();

	/**
	 * Stores a new point.
	 *
	 * @param position the position of the point
	 * @param point its coordinates
	 * @return true when the array was kept by the storage, false when it was copied
	 */
	protected abstract boolean storePoint(int position, int[] point);

	@Override
	protected void initKeys(int capacity) {
		this.hashes = new int[capacity];
		initPoints(capacity);
	}

	@Override
	protected void expandKeys(int capacity) {
		if (hashes.length < capacity) {
			final int newCapacity = (int) Math.min(Math.max((long) hashes.length * 2, capacity), Integer.MAX_VALUE);
			hashes = Arrays.copyOf(hashes, newCapacity);
			expandPoints(newCapacity);
		}
	}

	@Override
	public int keyCapacity() {
		return Math.min(hashes.length, pointCapacity());
	}

	@Override
	public int readHashCode(int position) {
		return hashes[position];
	}

	/**
	 * @param position position of a point of the dictionary
	 * @param point coordinates
	 * @return true when the point at the position has these coordinates
	 */
	protected boolean equals(int position, int[] point) {
		final int len = point.length;
		if (readLength(position) != len) {
			return false;
		}
		for (int c = 0; c < len; ++c) {
			if (readCoordinate(position, c) != point[c]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getPosition(int[] point) {
		final int hash = hash(point);
		// The size is read first: the entries below it are complete in the table read next.
		final int size = size();
		final HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		int slot = hash;
		while (true) {
			slot &= mask;
			final int address = hashTable.read(slot);
			if (address == -1 || address >= size) {
				return -1;
			}
			if (hashes[address] == hash && equals(address, point)) {
				return address;
			}
			++slot;
		}
	}

	/**
	 * @param points a list of points
	 * @param pointPosition the position of a point in the list
	 * @return the position of that point in this dictionary, -1 when absent
	 */
	public int getPosition(IPointList points, int pointPosition) {
		return getPosition(points.readCoordinates(pointPosition));
	}

	/**
	 * @return an estimate of the number of bytes the dictionary uses
	 */
	public long getMemoryFootprint() {
		final int size = size();
		return 4L * hashTable.length() + 4L * hashes.length + (size == 0 ? 0L : 4L * size * readLength(0));
	}

	@Override
	public int map(int[] point) {
		return Bits.unpack2(mapWithFlags(point));
	}

	@Override
	public long mapWithFlags(int[] point) {
		final int hash = hash(point);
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
				final boolean kept = storePoint(currentSize, point);
				hashes[currentSize] = hash;
				hashTable.write(slot, currentSize);
				if (currentSize >= (hashTable.length() >> 1)) {
					this.hashTable = expandHashTable(hashTable);
				}
				setSize(currentSize + 1);
				return kept ? Bits.pack(0, currentSize) : Bits.setFlags(Bits.pack(0, currentSize), FLAG_REUSABLE_BUFFER);
			}
			if (hashes[address] == hash && equals(address, point)) {
				return Bits.setFlags(Bits.pack(0, address), FLAG_REUSABLE_BUFFER);
			}
			++slot;
		}
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		final int[] coordinates = new int[readLength(pointPosition)];
		transferCoordinates(pointPosition, coordinates);
		return coordinates;
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		for (int c = 0, len = readLength(pointPosition); c < len; ++c) {
			coordinates[c] = readCoordinate(pointPosition, c);
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		for (int f = 0, len = filter.length; f < len; ++f) {
			final int c = filter[f];
			coordinates[f] = readCoordinate(pointPosition, c);
		}
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		final int[] coordinates = readCoordinates(pointPosition);
		return () -> coordinates;
	}

	/**
	 * Maps every point of this dictionary into the given one, in position order.
	 *
	 * @param copy an empty dictionary
	 * @return the given dictionary
	 */
	protected <D extends AIntegerArrayDictionary> D copyInto(D copy) {
		for (int p = 0, n = size(); p < n; ++p) {
			copy.map(readCoordinates(p));
		}
		return copy;
	}

	@Override
	public abstract AIntegerArrayDictionary clone();

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		for (int p = 0, n = size(); p < n; ++p) {
			if (p > 0) {
				sb.append(", ");
			}
			sb.append(Arrays.toString(readCoordinates(p)));
		}
		return sb.append(']').toString();
	}
}
