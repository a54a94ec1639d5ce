/*
 * Gives each distinct combination of coordinates, read from a source location list at the
 * pattern's hierarchy/level pairs, a dense position, assigned in first-seen order by reduce. No
 * coordinates are stored here: keys holds, per position, the source position of the first location
 * that reduced to it, and hashes holds its hash, while the inherited hash table maps probe slots
 * to positions. Hashing, equality and the ILocationList view all read coordinates back from the
 * source through keys, so results hold only while the source keeps the same coordinates at those
 * positions.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.dic.impl.AbstractHash;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Arrays;

public class ReducedLocationDictionary extends AbstractHash implements ILocationList {

    protected final ILocationPattern pattern;

    protected final ILocationList source;

    /**
     * Per position, the source position of its representative location; the array may be longer
     * than size(), and entries past size() are unused.
     */
    protected int[] keys;

    /**
     * Hash of each position's coordinates, index-aligned with keys, so probes can reject a slot
     * without reading the source.
     */
    protected int[] hashes;

    public ReducedLocationDictionary(ILocationPattern pattern,
            ILocationList source) {
        this(pattern, source, true);
    }

    public ReducedLocationDictionary(ILocationPattern pattern, ILocationList source, boolean isTransient){
        super(isTransient);
        this.pattern = pattern;
        this.source = source;
    }

    /**
     * Both arrays get the same capacity because keyCapacity() reads keys alone while reduce writes
     * into both.
     */
    protected void initKeys(int capacity) {
        keys = new int[capacity];
        hashes = new int[capacity];
    }

    /**
     * Coordinates are always read from the source through keys, so there is nothing to copy.
     */
    public void transferCoordinates(int sourcePosition, Object[] coordinates) {
        // Nothing to transfer.
    }


    /**
     * Combines only the pattern's coordinates, so source locations differing elsewhere hash alike;
     * for two pattern entries holding "A" and null, h becomes 31 * (31 + 65) + 0 = 2976 before the
     * bit spreading.
     */
    public int computeHashCode(int sourcePointPosition){

        int h = 1;

        int patternCount = pattern.getPatternCount();
        for (int i = 0; i < patternCount; i++){

            int hier = pattern.getHierarchy(i);
            int lev = pattern.getLevel(i);

            Object element = source.getCoordinate(sourcePointPosition, hier, lev);

            h = 31 * h + (element == null ? 0 : element.hashCode());
        }

        // Spread the bits of h
        h += (h <<  15) ^ 0xffffcd7d;
        h ^= (h >>> 10);
        h += (h <<   3);
        h ^= (h >>>  6);
        h += (h <<   2) + (h << 14);
        return h ^ (h >>> 16);

    }

    /**
     * A null coordinate matches only null; the identity test avoids calling equals on shared
     * coordinate objects.
     */
    protected boolean equals(int sourcePosition1, int sourcePosition2) {
        int patternCount = pattern.getPatternCount();
        for (int i = 0; i < patternCount; i++) {
            int hier = pattern.getHierarchy(i);
            int lev = pattern.getLevel(i);
            Object a = source.getCoordinate(sourcePosition1, hier, lev);
            Object b = source.getCoordinate(sourcePosition2, hier, lev);
            if (a == null ? b != null : a != b && !a.equals(b))
                return false;
        }
        return true;
    }


    /**
     * @param sourcePointPosition the position in the source of the point to find the position from.
     * @return the position of the point passed in parameter, if one exists, -1 otherwise.
     */
    public int getPosition(int sourcePointPosition){
        return getPosition(sourcePointPosition, computeHashCode(sourcePointPosition));
    }


    /**
     * @param sourcePointPosition the position in the source of the point to find the position from.
     * @param hash the hash code of the point.
     * @return the position of the point passed in parameter, if one exists, -1 otherwise.
     */
    public int getPosition(int sourcePointPosition, int hash){

        // Linear probing from the hash; masking keeps each probe inside the table and wraps it
        // back to the start.
        int position = hash;

        HashTable hashTable = this.hashTable;

        int size = size();

        int maxSlot = hashTable.mask();

        while (true){
            position &= maxSlot;
            int recordedAddress = hashTable.read(position);

            if(recordedAddress == -1){
                // free slot
                return -1;
            }

            // A slot pointing at or past size() is treated as absent, like a free slot.
            if (recordedAddress >= size){
                // AddressOutOfBounds
                return -1;
            }

            int recordedHash = readHashCode(recordedAddress);
            int recordedPosition = keys[recordedAddress];

            // The cheap hash test comes first, so source coordinates are compared only on a hash
            // match.
            if(recordedHash == hash){
                if(equals(sourcePointPosition, recordedPosition)){
                    // RecordedKey address match
                    return recordedAddress;
                }
            }

            ++position;
        }
    }

    public int reduce(int sourcePointPosition){
        return reduce(sourcePointPosition, computeHashCode(sourcePointPosition));
    }


    /**
     * Same probe as getPosition, but a free slot ends it by appending the point as the new last
     * position; a match returns the existing position, so duplicates never grow the dictionary.
     */
    public int reduce(int sourcePointPosition, int hash){
        HashTable hashTable = this.hashTable;
        int mask = hashTable.mask();
        int currentSize = size();

        int slot = hash;

        while (true){
            slot &= mask;
            int recordedAddress = hashTable.read(slot);

            if(recordedAddress == -1){

                // Key storage must grow before storeKey writes at address currentSize.
                if (currentSize>=keyCapacity()){
                    expandKeys(currentSize + 1);
                }

                storeKey(sourcePointPosition, currentSize);

                hashTable.write(slot, currentSize);
                hashes[currentSize] = hash;

                // The table is enlarged once at least half its slots are used, leaving free slots
                // for the probe loops, which end only at a free slot or a match.
                if(currentSize >= (hashTable.length() >> 1)){
                    hashTable = expandHashTable(hashTable);
                    this.hashTable = hashTable;
                }

                // Size grows only after the key, hash and slot are written, so getPosition never
                // sees a half-stored entry within bounds.
                setSize(currentSize+1);
                return currentSize;
            }

            int recordedHash = hashes[recordedAddress];
            int recordedPosition = keys[recordedAddress];

            if(recordedHash == hash){
                if(equals(sourcePointPosition, recordedPosition)){
                    // RecordedKey address match
                    return recordedAddress;
                }
            }

            ++slot;
        }


    }




    /**
     * @param sourcePosition position of the key to insert
     * @param address index to insert the key at
     */
    protected void storeKey(int sourcePosition, int address){
        keys[address] = sourcePosition;
    }

    /**
     * @param capacity minimal capacity this dictionary should handle.
     */
    protected void expandKeys(int capacity){

        int[] oldHashes = hashes;
        int[] oldKeys = keys;

        int currentCapacity = oldHashes.length;
        if(currentCapacity < capacity){
            // Doubling, capped at Integer.MAX_VALUE; the long cast stops the product from
            // overflowing before the cap applies.
            hashes = Arrays.copyOf(oldHashes, (int) Math.min((long) oldHashes.length * 2, Integer.MAX_VALUE));
            keys = Arrays.copyOf(oldKeys, (int) Math.min((long) oldKeys.length * 2, Integer.MAX_VALUE));
        }
    }

    public int readHashCode(int position){
        return hashes[position];
    }

    public int keyCapacity() {
        return keys.length;
    }

    // ILocationList
    @Override
    public int getLocationCount() {
        return size();
    }

    @Override
    public int getHierarchyCount(int position) {
        return source.getHierarchyCount(keys[position]);
    }

    @Override
    public int getLevelDepth(int position, int hierarchyIdx) {
        return source.getLevelDepth(keys[position], hierarchyIdx);
    }

    @Override
    public Object getCoordinate(int position, int hierarchyIdx,
            int levelIndex) {
        return source.getCoordinate(keys[position], hierarchyIdx, levelIndex);
    }

    @Override
    public ILocation getLocation(int position) {
        // Rebuilds the reduced location from the representative source location through the
        // pattern.
        return pattern.generate(source, keys[position]);
    }

    public void forEachLocation(IIndexProcedure procedure) {
        int numLocations = getLocationCount();

        for (int i = 0; i < numLocations; i++) {
            // Positions are visited in insertion order, and iteration stops as soon as the
            // procedure returns false.
            if (!procedure.execute(i)) {
                break;
            }
        }
    }

    public void forEachLocation(ILocationProcedure procedure) {
        int numLocations = getLocationCount();

        for (int i = 0; i < numLocations; i++) {
            if (!procedure.execute(getLocation(i), i)) {
                break;
            }
        }
    }


}
