package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * {@link Location} implementation
 *
 */
@com.syvirel.fwk.QuartetType(intf = ILocation.class, description = "Location")
public  final class Location implements ILocation, Externalizable {
	/** serialVersonUID */
	private static final long serialVersionUID = 444916353209434334L;

	final static Logger logger = MessagesCore.getLogger(Location.class);

	/** The array location */
	protected Object[][] arrayLocation;

	/** The {@link Location} hash code */
	protected int hashCode;

	/** True if the location is a range */
	protected boolean isRange;

	/** Creates an empty {@link Location} */
	public Location() {
		// An empty location has zero hierarchies, and a hash code of 0 and no range flag, which is
		// what computeHashCodeAndIsRange would give for an empty array.
		this.arrayLocation = new Object[0][0];
		this.hashCode = 0;
		this.isRange = false;
	}

	/**
	 * Creates a {@link Location} from a {@link String}.
	 *
	 * @param stringLocation Input string representing the location
	 * (hierarchies names and members are separated “:”, hierarchies are separated by “/”, wildcards are ignored)
	 */
	public Location(final String stringLocation) {
		this(LocationUtil.stringToArrayLocation(stringLocation));
	}

	/**
	 * Creates a {@link Location} from a 2-array List.
	 *
	 * @param arrayLocation List of hierarchies (index 0). Each hierarchy is a list of qualifiers for each level (index 1).
	 */
	public Location(final Object[][] arrayLocation) {
		// The array is kept as given, not copied. The hash code is computed once here, so changing
		// the array afterwards leaves hashCode and equals out of step with its contents.
		this.arrayLocation = arrayLocation;
		computeHashCodeAndIsRange(arrayLocation);
	}

	/**
	 * Creates a {@link Location} from another {@link ILocation} instance
	 *
	 * @param location The location to copy
	 */
	public Location(final ILocation location) {
		// The hash code and range flag come from the source rather than being recomputed. Because
		// Location equality checks hash codes first, a source whose hashCode uses another formula
		// gives a copy that is not equal to a Location built from the same array.
		this.arrayLocation = location.arrayCopy();
		this.hashCode = location.hashCode();
		this.isRange = location.isRange();
	}

	// =================================================================================================================
	// OBJECT L API
	// =================================================================================================================

	/**
	 * @return The location.
	 * This getter returns a non thread safe array, do not modify the returned array
	 */
	public Object[][] getArrayLocation() {
		return arrayLocation;
	}

	/**
	 * @return Is the location range
	 */
	@Override
	public boolean isRange() {
		return isRange;
	}

	/**
	 * @return Hash code of the current object
	 */
	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * @return The member on a given level and hierarchy
	 */
	@Override
	public Object getCoordinate(final int hierarchyIdx, final int levelIndex) {
		return arrayLocation[hierarchyIdx][levelIndex];
	}

	/**
	 * @return The number of hierarchies
	 */
	@Override
	public int getHierarchyCount() {
		return arrayLocation.length;
	}

	/**
	 * @return The hierarchy depth
	 */
	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		// A null hierarchy reports depth 0, matching equals, which treats null and empty
		// hierarchies alike.
		return arrayLocation[hierarchyIdx] == null ? 0 : arrayLocation[hierarchyIdx].length;
	}

	/**
	 * Compare and equals method
	 *
	 * @param obj Object to compare to
	 * @return whether objects are equals
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof Location) {
			// Location against Location takes the fast path, which rejects on the cached hash
			// before comparing contents.
			return equals(this, (Location) obj);
		} else if (obj instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) obj);
		}

		return false;
	}

	/** @return A {@link String} description of the current location **/
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	/**
	 * Creates an array list representation and return it.
	 *
	 * @return The list representation of the current location
	 */
	@Override
	public Object[][] arrayCopy() {
		if (arrayLocation == null) {
			return null;
		}

		final Object[][] copy = new Object[arrayLocation.length][];
		for (int i = 0; i < arrayLocation.length; i++) {
			if (arrayLocation[i] == null) {
				copy[i] = null;
			} else {
				copy[i] = new Object[arrayLocation[i].length];
				System.arraycopy(arrayLocation[i], 0, copy[i], 0, arrayLocation[i].length);
			}
		}
		return copy;
	}

	/*
	 * Method of convenience.
	 */
	protected static final boolean equals(final Location l1, final Location l2) {
		// The hash is derived only from the contents, so different hashes prove the locations
		// differ.
		if (l1.hashCode != l2.hashCode) {
			return false;
		}

		final Object[][] array1 = l1.arrayLocation;
		final Object[][] array2 = l2.arrayLocation;
		if (array1.length != array2.length) {
			return false;
		}

		// The first pass checks shapes only, so the second pass can index array2[i][j] without
		// going out of bounds. A null hierarchy matches a null or zero-length one.
		for (int i = 0; i < array1.length; i++) {
			if (array1[i] == null) {
				if (array2[i] != null && array2[i].length > 0) {
					return false;
				}
			} else if (array2[i] == null) {
				if (array1[i].length > 0) {
					return false;
				}
			} else if (array1[i].length != array2[i].length) {
				return false;
			}
		}

		for (int i = 0; i < array1.length; i++) {
			if (array1[i] != null) {
				for (int j = 0; j < array1[i].length; j++) {
					// A null coordinate (a wildcard) matches only another null.
					if (array1[i][j] == null) {
						if (array2[i][j] != null) {
							return false;
						}
					} else if (!array1[i][j].equals(array2[i][j])) {
						return false;
					}
				}
			}
		}

		return true;
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createWildCardPattern() {
		return new LocationPattern(this);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		LocationUtil.writeExternal(this, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Expected format: hierarchy count, then for each hierarchy its level count followed by
		// its coordinates. The hash and range flag are not read, and null hierarchies come back as
		// arrays.
		int numHierarchies = in.readInt();

		this.arrayLocation = new Object[numHierarchies][];

		for (int h = 0; h < numHierarchies; h++) {
			int numLevels = in.readInt();

			Object[] lvlArray = new Object[numLevels];
			arrayLocation[h] = lvlArray;

			for (int l = 0; l < numLevels; l++) {
				lvlArray[l] = in.readObject();
			}
		}

		// Now compute the hash code of the array and set the flag of location range.
		computeHashCodeAndIsRange(arrayLocation);
	}

	/**
	 * Computes the hash code and the range flag of the given array location and stores them in this location.
	 * A null or collection coordinate makes the location a range.
	 *
	 * @param arrayLocation The list representation of the location. For each hierarchy, its member or range for each level (0 is all)
	 */
	protected void computeHashCodeAndIsRange(final Object[][] arrayLocation) {
		// Null hierarchies are skipped and add nothing to the hash, in line with equals treating
		// them as empty.
		boolean isRange = false;

		int hashCode = 0;
		for (int d = 0; d < arrayLocation.length; d++) {
			final Object[] hierarchy = arrayLocation[d];
			if (hierarchy != null) {
				for (int l = 0; l < hierarchy.length; l++) {
					// The coefficient depends on both positions, so the same member on a different
					// hierarchy or level adds a different amount.
					final int coef = LocationUtil.hashMix(d, l);
					final Object coordinate = hierarchy[l];
					if (coordinate != null) {
						// A collection coordinate marks a range but is still hashed through its
						// own hashCode, so equal collections hash alike.
						if (coordinate instanceof Collection) {
							isRange = true;
						}
						// A plain sum of products; int overflow wraps silently and is harmless for
						// hashing.
						hashCode += coef * coordinate.hashCode();
					} else {
						isRange = true;
						// A fixed constant stands in for the hash of a null wildcard, so wildcard
						// positions still change the hash.
						hashCode += coef * ILocation.WILDCARD_HASHCODE;
					}
				}
			}
		}
		this.hashCode = hashCode;
		this.isRange = isRange;
	}

}
