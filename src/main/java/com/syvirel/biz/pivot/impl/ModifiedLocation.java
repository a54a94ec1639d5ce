package com.syvirel.biz.pivot.impl;

import com.selsaren.trove.impl.QIntIntHashMap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import gnu.trove.map.TIntIntMap;
import gnu.trove.procedure.TIntIntProcedure;

import java.io.Serializable;
import java.util.Collection;

/**
 * Implementation of {@link ILocation} which adds modifications to an existing {@link ILocation}. <br>
 * Modifications consist in substitutions for levels of hierarchies.
 * 
 * 
 */
public class ModifiedLocation implements ILocation, Serializable {
	private static final long serialVersionUID = 1L;

	/** {@link ILocation} to which we add modifications. */
	protected final ILocation originalLocation;
	/** Map between modified hierarchies and their associated index in {@link #modifiedCoordinates} */
	protected final TIntIntMap modifiedHierarchies;
	/** <code>modifiedCoordinates[i][j]</code> is the modified coordinate of level <code>j</code> in hierarchy <code>modifiedHierarchies[i]</code>. */
	protected final Object[][] modifiedCoordinates;

	/** hashCode */
	protected final int hashCode;

	/** <code>true</code> if this location is ambiguous (null or a list of coordinates). */
	protected final boolean isRange;

	/**
	 * Creates a new {@link ModifiedLocation}.
	 * 
	 * @param originalLocation
	 *            A base location to which we add modifications.
	 * @param modifiedHierarchy
	 *            The index of the modified hierarchy.
	 * @param newCoordinates
	 *            The array of modified coordinates on the modified hierarchy (its length is the new depth of that hierarchy).
	 */
	public ModifiedLocation(ILocation originalLocation, int modifiedHierarchy, Object[] newCoordinates) {
		// Single hierarchy shortcut that delegates to the array constructor.
		this(originalLocation, new int[] {modifiedHierarchy}, new Object[][] {newCoordinates});
	}

	/**
	 * Creates a new {@link ModifiedLocation}.
	 * 
	 * @param originalLocation
	 *            A base location to which we add modifications.
	 * @param modifiedHierarchies
	 *            The indices of modified hierarchies.
	 * @param modifiedCoordinates
	 *            The arrays of modified coordinates on the modified levels (the i-th array corresponds to the i-th modified hierarchy, the j-th element of this array corresponds to the j-th
	 *            level of the i-th modified hierarchy).
	 */
	public ModifiedLocation(ILocation originalLocation, int[] modifiedHierarchies, Object[][] modifiedCoordinates) {
		if (modifiedHierarchies == null)
			throw new NullPointerException("modifiedHierarchies cannot be null.");
		if (modifiedCoordinates == null)
			throw new NullPointerException("modifiedCoordinates cannot be null.");

		if (modifiedHierarchies.length != modifiedCoordinates.length)
			throw new IllegalArgumentException(
					"There must be as many hierarchies (" + modifiedHierarchies.length + ") as there are modified coordinates (" + modifiedCoordinates.length + ").");

		this.originalLocation = originalLocation;
		// The arrays are kept without copying. hashCode and isRange are computed once here, so
		// changing the arrays later leaves them stale.
		this.modifiedCoordinates = modifiedCoordinates;

		// Creates a map between modified hierarchies and indices
		this.modifiedHierarchies = new QIntIntHashMap();
		for (int h = 0; h < modifiedHierarchies.length; h++) {
			this.modifiedHierarchies.put(modifiedHierarchies[h], h);
		}

		boolean newIsRange = false;
		// Each coordinate adds hashMix(hierarchy, level) * its hash, or * 0xdeadbeef when null.
		// LocationPattern and MutableSubLocation use the same terms.
		int newHashCode = 0;

		// Compute HashCode for modified coordinates and check if the range is ambiguous on these modified coordinates
		for (int h = 0; h < modifiedHierarchies.length; h++) {
			Object[] hierarchyCoordinates = modifiedCoordinates[h];
			int modifiedHierarchy = modifiedHierarchies[h];

			// null coordinates leave no level on the hierarchy
			if (hierarchyCoordinates != null) {
				for (int l = 0; l < hierarchyCoordinates.length; l++) {
					Object coordinate = hierarchyCoordinates[l];
					int coef = LocationUtil.hashMix(modifiedHierarchy, l);

					if (coordinate != null) {
						if (coordinate instanceof Collection) {
							newIsRange = true;
						}
						newHashCode += coef * coordinate.hashCode();
					} else {
						newIsRange = true;
						newHashCode += coef * ILocation.WILDCARD_HASHCODE;
					}
				}
			}
		}

		boolean originalIsRange = false;
		int originalHashCode = 0;

		// Compute HashCode for modified coordinates of the original location and check if the range is ambiguous on these modified coordinates
		for (int h = 0; h < modifiedHierarchies.length; h++) {
			int modifiedHierarchy = modifiedHierarchies[h];
			int originalDepth = originalLocation.getLevelDepth(modifiedHierarchy);
			for (int l = 0; l < originalDepth; l++) {
				Object coordinate = originalLocation.getCoordinate(modifiedHierarchy, l);
				int coef = LocationUtil.hashMix(modifiedHierarchy, l);
				if (coordinate != null) {
					if (coordinate instanceof Collection) {
						originalIsRange = true;
					}
					originalHashCode += coef * coordinate.hashCode();
				} else {
					originalIsRange = true;
					originalHashCode += coef * ILocation.WILDCARD_HASHCODE;
				}
			}
		}

		// The original's terms on the modified hierarchies are swapped for the new ones. If only
		// hierarchy 1 is modified, the terms of every other hierarchy still come from the original
		// hash.
		hashCode = originalLocation.hashCode() - originalHashCode + newHashCode;

		// Compute if the range is ambiguous on non-modified coordinates
		if (newIsRange) {
			isRange = true;
		} else if (!originalLocation.isRange()) {
			isRange = false;
		} else if (originalIsRange) {
			boolean hasRange = false;
			outerloop: for (int d = 0; d < originalLocation.getHierarchyCount(); d++) {
				if (!this.modifiedHierarchies.containsKey(d)) // not a modified hierarchy
				{
					for (int l = 0; l < originalLocation.getLevelDepth(d); l++) {
						Object coordinate = originalLocation.getCoordinate(d, l);
						if (coordinate == null || coordinate instanceof Collection) {
							hasRange = true;
							break outerloop; // no need to go any further
						}
					}
				}
			}
			isRange = hasRange;
		} else {
			// The original is a range but has no wildcard on the modified hierarchies, so the
			// wildcard must be on one that was kept.
			isRange = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocation#getHierarchyCount()
	 */
	@Override
	public int getHierarchyCount() {
		return originalLocation.getHierarchyCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocation#getLevelDepth(int)
	 */
	@Override
	public int getLevelDepth(int hierarchyIdx) {
		// This relies on get returning a negative value for a hierarchy absent from the map.
		int modifIdx = modifiedHierarchies.get(hierarchyIdx);

		if (modifIdx >= 0) {
			return modifiedCoordinates[modifIdx] == null ? 0 : modifiedCoordinates[modifIdx].length;
		} else {
			return originalLocation.getLevelDepth(hierarchyIdx);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocation#getCoordinate(int, int)
	 */
	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex) {
		int modifIdx = modifiedHierarchies.get(hierarchyIdx);

		if (modifIdx >= 0) {
			// A modified hierarchy with a null array has depth 0, so no level index is valid for
			// it.
			return modifiedCoordinates[modifIdx][levelIndex];
		} else {
			return originalLocation.getCoordinate(hierarchyIdx, levelIndex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocation#arrayCopy()
	 */
	@Override
	public Object[][] arrayCopy() {
		Object[][] copy = originalLocation.arrayCopy();

		// Add modified coordinates on top of the original location.
		modifiedHierarchies.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int modifiedHierarchy, int modifiedIdx) {
				Object[] hierarchyCoordinates = modifiedCoordinates[modifiedIdx];

				if (hierarchyCoordinates == null) {
					copy[modifiedHierarchy] = null;
				} else {
					// The copy is fresh, so writing into the result does not alter
					// modifiedCoordinates.
					copy[modifiedHierarchy] = new Object[hierarchyCoordinates.length];
					System.arraycopy(hierarchyCoordinates, 0, copy[modifiedHierarchy], 0, hierarchyCoordinates.length);
				}

				return true;
			}
		});

		return copy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocation#createPattern(boolean[][])
	 */
	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocation#createWildCardPattern()
	 */
	@Override
	public ILocationPattern createWildCardPattern() {
		return new LocationPattern(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocation#isRange()
	 */
	@Override
	public boolean isRange() {
		return isRange;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Equality works across ILocation implementations through LocationUtil.
		if (obj instanceof ILocation)
			return LocationUtil.equals(this, (ILocation) obj);
		else
			return false;
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}
}
