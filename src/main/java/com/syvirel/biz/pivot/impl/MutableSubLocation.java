package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * <p>
 * {@link ILocation} implementation. Unlike {@link SubLocation}, a MutableSubLocation instance is mutable: <br/>
 * its expressed coordinates can be replaced. The expressed coordinates array can be safely viewed externally but should not be modified. <br/>
 * Any change of expressed coordinates alters the hash code of the current instance and prevents an instance from <br/>
 * being safely used as the key of any hash type data structure.
 * </p>
 * 
 * @see ILocation
 */
public class MutableSubLocation extends AbstractSubLocation {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * The array of expressed coordinates that shall suit the index of the pattern that express the coordinates. The array is not copied for efficiency reasons and shall not be altered.
	 */
	protected Object[] expressedCoordinates;

	/** The hash code of the location, reevaluated when expressedCoordinates is modified. */
	protected int hashCode;

	/** Ambiguous range detection, aligned on hash code re-evaluation */
	protected boolean isRange;

	/**
	 * Builds an instance of {@link MutableSubLocation} on the given pattern. The expressed coordinates are set afterwards
	 * with {@link #setExpressedCoordinates(Object[])}, so that several locations may share the same pattern.
	 */
	public MutableSubLocation(ILocationPattern locationPattern) {
		// expressedCoordinates stays null and hashCode stays 0 until setExpressedCoordinates is
		// called.
		super(locationPattern);
	}

	/**
	 * Sets the expressed coordinate array indexed with the same indices as the expression parent pattern list (the coordinates array must suit the pattern length).
	 * 
	 * @param coords
	 *            the expressed coordinates to set
	 * @throws IllegalArgumentException
	 *             if the array is <code>null</code> or does not suit the pattern length
	 */
	public void setExpressedCoordinates(Object[] coords) {
		final int patternCount = locationPattern.getPatternCount();
		if (null == coords || patternCount != coords.length) {
			throw new IllegalArgumentException("Inadequate coordinates: " + Arrays.toString(coords) + " (pattern= " + locationPattern + ")");
		}

		// The pattern's partial hash plus one hashMix term per expressed coordinate gives the same
		// sum ModifiedLocation builds.
		int hashCode = locationPattern.hashCode();
		// A wildcard outside the pattern positions makes this a range, whatever values are
		// expressed.
		boolean range = !locationPattern.coversAllWildcards();

		int numCoords = coords.length;
		for (int c = 0; c < numCoords; c++) {
			Object coordinate = coords[c];
			int hier = locationPattern.getHierarchy(c);
			int level = locationPattern.getLevel(c);

			if (coordinate != null) {
				hashCode += LocationUtil.hashMix(hier, level) * coordinate.hashCode();
			} else {
				hashCode += LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
			}

			// Check if this is an ambiguous range.
			if (coordinate == null || coordinate instanceof Collection) {
				range = true;
			}
		}

		// The array is kept by reference. Changing its contents afterwards leaves hashCode and
		// isRange stale.
		this.expressedCoordinates = coords;
		this.hashCode = hashCode;
		this.isRange = range;
	}

	/** @see ILocation#arrayCopy() */
	@Override
	public Object[][] arrayCopy() {
		ILocationPattern pattern = locationPattern;

		Object[][] parentArray = pattern.arrayCopy();
		int numPatterns = pattern.getPatternCount();
		for (int i = 0; i < numPatterns; i++) {
			// The pattern's copy already has a slot at every pattern position, including levels
			// the pattern adds past the reference depth.
			parentArray[pattern.getHierarchy(i)][pattern.getLevel(i)] = expressedCoordinates[i];
		}

		return parentArray;
	}

	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex) {
		// Retrieve the position of this wildcard in regard to the wildcards arrays.
		int wildCardPosition = locationPattern.getPatternIndex(hierarchyIdx, levelIndex);

		if (wildCardPosition == -1) {
			// This is not a wildcard, return parent element.
			return locationPattern.getReference().getCoordinate(hierarchyIdx, levelIndex);
		} else {
			return expressedCoordinates[wildCardPosition];
		}
	}

	/**
	 * @return <code>true</code> if this location is ambiguous (is a range: <code>null</code> or members list).
	 */
	@Override
	public boolean isRange() {
		return isRange;
	}

	/**
	 * Compares the expressed coordinates directly when both locations share an equal pattern, and falls back to a
	 * coordinate by coordinate comparison otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o instanceof MutableSubLocation) {
			MutableSubLocation other = (MutableSubLocation) o;

			// Only equal patterns map the same index to the same position. Otherwise the
			// comparison goes coordinate by coordinate.
			if (locationPattern != other.locationPattern && !locationPattern.equals(other.locationPattern)) {
				return LocationUtil.equals(this, other);
			}

			return Arrays.equals(expressedCoordinates, other.expressedCoordinates);

		}

		if (o instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) o);
		}

		return false;
	}
}
