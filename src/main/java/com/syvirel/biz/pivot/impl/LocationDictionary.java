package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.impl.AbstractHash;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

/**
 * Implementation of an {@link ILocationList} based on a {@link Dictionary}.
 *
 */
public class LocationDictionary extends Dictionary<ILocation> implements ILocationList {


	/** Creates a {@link LocationDictionary} with default sizing parameters */
	public LocationDictionary() {
		super();
	}

	/**
	 * Creates a {@link LocationDictionary} with the specified initial capacity.
	 *
	 * @param initialCapacity The initial array size used to store the dictionary entries
	 */
	public LocationDictionary(final int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Creates a {@link LocationDictionary} with locations from the specified {@link ILocationList}
	 *
	 * @param uniqueLocations A list of guaranteed unique locations
	 */
	public LocationDictionary(final ILocationList... uniqueLocations) {
		// Compute the total number of locations
		int locationCount = 0;
		// Inputs are trusted to be unique; duplicates are not detected and would each get their
		// own entry.
		final int listCount = uniqueLocations.length;
		for (int k = 0; k < listCount; k++) {
			locationCount += uniqueLocations[k].getLocationCount();
		}

		// Create the new keys, hashes and order
		final ILocation[] keys = new ILocation[locationCount];
		int order = 0;
		// order is the smallest value with 2^order >= locationCount. Example: 5 locations give
		// order 3 (8), and the table gets 2^4 = 16 slots, so it is at most half full.
		for (; locationCount > 1 << order; order++);

		// Compute and store each hash
		final AbstractHash.HashTable hashTable = createHashTable(1L << (order + 1));
		final int[] hashes = new int[locationCount];
		int l = 0;
		for (int k = 0; k < listCount; k++) {
			final int localCount = uniqueLocations[k].getLocationCount();
			for (int i = 0; i < localCount; i++) {
				final ILocation location = uniqueLocations[k].getLocation(i);
				keys[l] = location;
				// Stores the scrambled hash, the same function used for lookups, so later probes
				// start at the same slot.
				hashes[l] = hashCode(location);
				l++;
			}
		}

		// Linear probing: start at the masked hash and step one slot until a free one is found.
		// The mask wraps the index, and the loop ends because the table is larger than the count.
		int i = 0, mask, slot, recordedAddress;
		while (i < locationCount) {
			mask = hashTable.mask();
			slot = hashes[i];

			while (true) {
				slot = slot & mask;
				recordedAddress = hashTable.read(slot);
				// -1 marks an empty slot; the stored value is the index into keys.
				if (recordedAddress == -1) {
					hashTable.write(slot, i);
					break;
				}

				slot++;
			}

			// Increment the counter
			++i;
		}

		// Populate the Dictionary structure variables
		this.hashTable = hashTable;
		// keys, hashes, hashTable and order must describe the same entries, so they are set
		// together after the build.
		this.keys = keys;
		this.hashes = hashes;
		this.order = order;

		// Update locationCount
		setSize(locationCount);
	}

	/* Scrambles the location hash code to spread it over the hash table */
	@Override
	public int hashCode(final ILocation location){
		// Slots come from the low bits, and the location hash is a plain sum, so high bits are
		// folded down and multiplied as in the MurmurHash3 finalizer to spread them.
		int h = location.hashCode();
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;

		return h;
	}


	@Override
	public int getLocationCount() {
		return size();
	}

	/**
	 * @param position
	 * @return
	 * @see com.syvirel.biz.pivot.ILocation#getHierarchyCount()
	 */
	@Override
	public int getHierarchyCount(int position) {
		return read(position).getHierarchyCount();
	}

	/**
	 * @param position
	 * @param hierarchyIdx
	 * @return
	 * @see com.syvirel.biz.pivot.ILocation#getLevelDepth(int)
	 */
	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return read(position).getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return read(position).getCoordinate(hierarchyIdx, levelIndex);
	}

	@Override
	public ILocation getLocation(int position) {
		return read(position);
	}


	/**
	 * Allows to iterate on all location in the list.
	 * <p>
	 * Iteration follows index order.
	 *
	 * @param procedure {@link ILocationProcedure} to apply on each {@link ILocation}
	 */
	public void forEachLocation(final ILocationProcedure procedure) {
		final int size = size();

		for (int l = 0; l < size; l++) {
			// Iteration stops as soon as the procedure returns false.
			if (!procedure.execute(read(l), l)) {
				break;
			}
		}
	}

	/**
	 * Allows to iterate on all location position in the list.
	 * <p>
	 * Iteration follows index order.
	 *
	 * @param procedure {@link IIndexProcedure} to apply on each location index
	 */
	public void forEachLocation(final IIndexProcedure procedure) {
		final int size = size();

		for (int l = 0; l < size; l++) {
			if (!procedure.execute(l)) {
				break;
			}
		}
	}
}
