package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationList;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.PointLocation;

import java.util.Arrays;
import java.util.Collection;

/**
 * <p>
 * {@link ILocationPattern} implementation.
 * </p>
 * 
 */
public class LocationPattern implements ILocationPattern {

	/** serialVersionUID */
	private static final long serialVersionUID = -1845007803042477686L;

	/**
	 * The reference location of the pattern, holding the coordinates of the non pattern positions.
	 */
	protected final ILocation reference;

	/** The list of pattern coordinates that this instance expresses */
	protected final int[] patternToLocation;

	/** The pattern index of each location position, -1 if the position is not a pattern position */
	protected final int[][] locationToPattern;

	/** The wildcard depth, if different from the location depth. */
	protected final int[] locationDepth;

	/**
	 * True if {@link #reference} covers the wildcards.
	 */
	protected final boolean coversAllWildcards;

	/** The partial hashcode, including all non pattern coordinates.*/
	protected final int partialHashCode;

	/**
	 * Builds a pattern on the specified location, whose pattern positions are the ones flagged in the specified array.
	 * If the pattern is applied on a location, the pattern {@link #extractValues(ILocation) extracts}
	 * the values of the coordinates at the pattern positions.
	 * 
	 * @param location
	 *            the location to be matched by the pattern.
	 * @param locationToPattern
	 *            the flags of the pattern positions, per hierarchy and level.
	 */
	public LocationPattern(ILocation location, boolean[][] locationToPattern) {
		super();

		reference = location;

		final int hierarchyCount = location.getHierarchyCount();

		// The flags need one row per hierarchy. A null array or a row count that differs from the
		// location's hierarchy count is rejected.
		if (null == locationToPattern || locationToPattern.length != hierarchyCount) {
			throw new IllegalArgumentException("Non matching pattern. location= " + location + ", pattern= " + Arrays.deepToString(locationToPattern));
		}

		// init the reference location and the wildcard depths
		boolean coversAllWildcards = true;
		int patternCount = 0;
		this.locationDepth = new int[hierarchyCount];
		this.locationToPattern = new int[hierarchyCount][];
		for (int d = 0; d < hierarchyCount; d++) {
			int levelDepth = location.getLevelDepth(d);

			if (null != locationToPattern[d]) {
				// A flag row longer than the location's depth extends that hierarchy. For example,
				// a location depth of 2 with 3 flags gives a depth of 3.
				locationDepth[d] = Math.max(levelDepth, locationToPattern[d].length);
				// for those positions that are not covered by the location, the pattern
				// must be true.
				this.locationToPattern[d] = new int[locationToPattern[d].length];
				// A value of -1 marks a non pattern position. Only flagged levels get an index,
				// which is why getPatternIndex treats -1 as "not a pattern".
				Arrays.fill(this.locationToPattern[d], -1);
				for (int l = 0; l < locationDepth[d]; l++) {
					boolean isPattern = l < locationToPattern[d].length ? locationToPattern[d][l] : false;
					// Levels beyond the location's depth have no reference coordinate, so they
					// must be pattern positions.
					if (l >= levelDepth && !isPattern) {
						throw new IllegalArgumentException("Invalid pattern at (" +d+", "+l+"). location= " + location + ", pattern= " + Arrays.deepToString(locationToPattern));
					} else {
						if (isPattern) {
							// Pattern indices follow hierarchy order, then level order. The
							// reverse index built below walks the same order, so pattern index c
							// lands in pair c.
							this.locationToPattern[d][l] = patternCount++;
						} else if (coversAllWildcards) {
							// the position is not a pattern position, check that the reference
							// does not hold a wildcard there.
							if (l < levelDepth) {
								// a null or a collection coordinate is a wildcard.
								Object refC = reference.getCoordinate(d, l);
								// A null or a Collection coordinate is a wildcard. Leaving one
								// outside the pattern means the reference does not cover all
								// wildcards.
								if (refC == null || refC instanceof Collection) {
									coversAllWildcards = false;
								}
							}
						}
					}
				}
			} else {
				// A hierarchy without flags keeps the location's depth and has no pattern
				// positions.
				this.locationDepth[d] = levelDepth;
				// if no pattern is attached on the hierarchy, check that the location
				// holds no wildcard on it.
				if (coversAllWildcards) {
					for (int l = 0; l < levelDepth; l++) {
						Object refC = reference.getCoordinate(d, l);
						// if the reference level coordinate is a wildcard, or if it collects multiple
						// members, change the flag.
						if (refC == null || refC instanceof Collection) {
							coversAllWildcards = false;
							break;
						}
					}
				}
			}
		}
		this.coversAllWildcards = coversAllWildcards;

		// build the reverse index.
		this.patternToLocation = new int[patternCount * 2];
		// patternToLocation stores (hierarchy, level) pairs. Pattern positions (0,1) and (2,0)
		// give [0, 1, 2, 0].
		int c = 0;
		for (int d = 0; d < hierarchyCount; d++) {
			if (null != locationToPattern[d]) {
				for (int l = 0; l < locationToPattern[d].length; l++) {
					int patternIndex = this.locationToPattern[d][l];
					if (patternIndex >= 0) {
						patternToLocation[2 * c] = d;
						patternToLocation[2 * c + 1] = l;
						c++;
					}
				}
			}
		}

		// This runs last because it reads both patternToLocation and reference.
		partialHashCode = computePartialHashCode();
	}

	/**
	 * Builds a wildcard pattern whose pattern positions are the wildcards (<code>null</code> or {@link Collection}
	 * coordinates) of the specified location.
	 * 
	 * @param location
	 *            the location to be matched by the pattern.
	 */
	public LocationPattern(ILocation location) {
		// Every null or Collection coordinate becomes a pattern position, in hierarchy then level
		// order. The location is scanned twice: once to size the arrays, then once to fill them.
		super();

		final int hierarchyCount = location.getHierarchyCount();

		// count the number of wildcards and allocate all the required arrays.
		int wildCardsCount = 0;
		for (int d = 0; d < hierarchyCount; d++) {
			int levelDepth = location.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				Object coordinate = location.getCoordinate(d, l);
				if (coordinate == null || coordinate instanceof Collection) {
					wildCardsCount++;
				}
			}
		}
		this.locationToPattern = new int[hierarchyCount][];
		this.patternToLocation = new int[2 * wildCardsCount];

		// initialize both positions arrays with the found wildcards.
		wildCardsCount = 0;
		for (int d = 0; d < hierarchyCount; d++) {
			int levelDepth = location.getLevelDepth(d);
			if (levelDepth > 0) {
				for (int l = 0; l < levelDepth; l++) {
					Object coordinate = location.getCoordinate(d, l);
					if (coordinate == null || coordinate instanceof Collection) {

						// A row is allocated only for hierarchies holding a wildcard. Other rows
						// stay null, which getPatternIndex reads as -1.
						if (null == locationToPattern[d]) {
							locationToPattern[d] = new int[levelDepth];
							// initialize wildcard positions and create the resolving array.
							Arrays.fill(locationToPattern[d], -1);
						}

						locationToPattern[d][l] = wildCardsCount;
						patternToLocation[2 * wildCardsCount] = d;
						patternToLocation[2 * wildCardsCount + 1] = l;
						wildCardsCount++;
					}
				}
			}
		}

		reference = location;
		// A null locationDepth makes getLevelDepth fall back to the reference's depths. Every
		// wildcard is a pattern position here, so the reference covers them all.
		locationDepth = null;
		coversAllWildcards = true;

		partialHashCode = computePartialHashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocationPattern#getPatternCount()
	 */
	@Override
	public int getPatternCount() {
		// There are two ints per pattern position, so the length is halved.
		return patternToLocation.length >>> 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocationPattern#getHierarchyCount()
	 */
	@Override
	public int getHierarchyCount() {
		return reference.getHierarchyCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocationPattern#getHierarchy(int)
	 */
	@Override
	public int getHierarchy(int expressedPosition) {
		return patternToLocation[expressedPosition << 1];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocationPattern#getLevel(int)
	 */
	@Override
	public int getLevel(int expressedPosition) {
		return patternToLocation[(expressedPosition << 1) + 1];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocationPattern#getPatternIndex(int, int)
	 */
	@Override
	public int getPatternIndex(int hierarchy, int level) {
		// A null row or a level past the row's end is a non pattern position.
		return locationToPattern[hierarchy] != null && level < locationToPattern[hierarchy].length ? locationToPattern[hierarchy][level] : -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocationPattern#getLevelDepth(int)
	 */
	@Override
	public int getLevelDepth(int hierarchy) {
		return locationDepth != null ? locationDepth[hierarchy] : reference.getLevelDepth(hierarchy);
	}

	/** @see ILocationPattern#coversAllWildcards() */
	@Override
	public boolean coversAllWildcards() {
		return coversAllWildcards;
	}

	@Override
	public Object[] extractValues(final ILocation location) {
		final Object[] key = new Object[getPatternCount()];
		for (int i = 0; i < key.length; i++) {
			key[i] = location.getCoordinate(getHierarchy(i), getLevel(i));
		}

		return key;
	}

	@Override
	public void extractValues(final ILocation location, Object[] buffer) {
		for (int i = 0; i < getPatternCount(); i++) {
			buffer[i] = location.getCoordinate(getHierarchy(i), getLevel(i));
		}
	}

	/** Extracts the pattern coordinates of the location at the given position of the list into the buffer. */
	public void extractValues(ILocationList source, int position, Object[] buffer) {
		for (int i = 0; i < getPatternCount(); i++) {
			buffer[i] = source.getCoordinate(position, getHierarchy(i), getLevel(i));
		}
	}

	/** @see ILocationPattern#generate(Object[]) */
	@Override
	public ILocation generate(Object[] expressedCoordinates) {
		// Exactly one value is needed per pattern position, in pattern index order.
		if (2 * expressedCoordinates.length != patternToLocation.length) {
			throw new IllegalArgumentException("A child location must express all " + (patternToLocation.length / 2) + " missing coordinates, was "
					+ (expressedCoordinates.length));
		}

		return new SubLocation(this, expressedCoordinates);
	}

	/** @see ILocationPattern#generate(ILocationList, int) */
	@Override
	public ILocation generate(ILocationList source, int position) {
		Object[] expressedCoordinates = new Object[getPatternCount()];
		extractValues(source, position, expressedCoordinates);
		return generate(expressedCoordinates);
	}

	/** @see ILocationPattern#generate(IHierarchicalMapping, int[]) */
	@Override
	public ILocation generate(IHierarchicalMapping mapping, int[] expressedCoordinates) {
		if (2 * expressedCoordinates.length != patternToLocation.length) {
			throw new IllegalArgumentException("A child location must express all " +  (patternToLocation.length / 2) + " missing coordinates, was "
					+ (expressedCoordinates.length));
		}

		return new PointLocation(mapping, this, expressedCoordinates);
	}

	@Override
	public Object[][] arrayCopy() {
		// Hierarchies that the pattern extends past the reference get null slots. This gives every
		// pattern position a slot in the copy.
		Object[][] arrayCopy = reference.arrayCopy();
		if (null != locationDepth) {
			for (int i = 0; i < locationDepth.length; i++) {
				if (arrayCopy[i] == null) {
					if (locationDepth[i] > 0) {
						arrayCopy[i] = new Object[locationDepth[i]];
					}
				} else if (locationDepth[i] > arrayCopy[i].length) {
					arrayCopy[i] = Arrays.copyOf(arrayCopy[i], locationDepth[i]);
				}
			}
		}
		return arrayCopy;
	}

	/**
	 * Generates the location of this pattern that takes the pattern coordinates of the specified location.
	 * The specified location must match the reference on all non pattern positions.
	 */
	public ILocation intersect(ILocation refLocation) {
		// The location may be deeper than the pattern; levels past the pattern depth are ignored.
		// Non pattern coordinates must equal the reference's, with null matching only null.
		int hierarchyCount = refLocation.getHierarchyCount();

		if (hierarchyCount != locationToPattern.length) {
			throw new IllegalArgumentException("Incompatible location. The location " + refLocation + " does not cover the current pattern " + this);
		}
		Object[] expressedCoordinates = new Object[getPatternCount()];
		int expressedCoordinatesCursor = 0;
		for (int d = 0; d < hierarchyCount; d++) {
			int childLocationLevelDepth = refLocation.getLevelDepth(d);
			int parentLevelDepth = getLevelDepth(d);
			if (childLocationLevelDepth < parentLevelDepth) {
				throw new IllegalArgumentException("Incompatible location. The location " + refLocation + " does not cover the current pattern " + this);
			}

			for (int l = 0; l < parentLevelDepth; l++) {
				Object childCoordinate = refLocation.getCoordinate(d, l);

				if (null != locationToPattern[d] && l < locationToPattern[d].length && locationToPattern[d][l] >= 0) {
					expressedCoordinates[expressedCoordinatesCursor++] = childCoordinate;
				} else {
					Object parentCoordinate = reference.getCoordinate(d, l);
					if (parentCoordinate == null ? childCoordinate != null : !parentCoordinate.equals(childCoordinate)) {
						throw new IllegalArgumentException("Incompatible location. The location " + refLocation + " does not cover the current pattern " + this);
					}
				}
			}
		}

		return generate(expressedCoordinates);
	}

	/**
	 * Checks whether the specified location has the same depths as this pattern and matches the reference
	 * on all non pattern positions.
	 */
	public boolean contains(ILocation loc) {
		// A sub location built on this very pattern always matches it.
		if (loc instanceof AbstractSubLocation && ((AbstractSubLocation) loc).getLocationPattern() == this) {
			return true;
		}

		int hierarchyCount = getHierarchyCount();
		if (hierarchyCount != loc.getHierarchyCount()) {
			return false;
		}

		for (int d = 0; d < hierarchyCount; d++) {
			if (getLevelDepth(d) != loc.getLevelDepth(d)) {
				return false;
			}
		}

		ILocation ref = reference;
		int[][] locToPattern = locationToPattern;

		for (int h = 0; h < hierarchyCount; h++) {
			int levelDepth = getLevelDepth(h);

			int[] hierToPattern = locToPattern[h];
			for (int l = 0; l < levelDepth; l++) {
				if (!(
					// This is a pattern position
					(hierToPattern != null && l < hierToPattern.length && hierToPattern[l] >= 0))) {
					Object coord1 = ref.getCoordinate(h, l);
					Object coord2 = loc.getCoordinate(h, l);

					// A null reference coordinate matches only a null coordinate.
					if (coord1 == null && coord2 != null || coord1 != null && !coord1.equals(coord2)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.ILocationPattern#getReference()
	 */
	@Override
	public ILocation getReference() {
		return reference;
	}

	/**
	 * Compute the hashcode excluding the pattern coordinates.
	 * 
	 * @return a partial hashcode.
	 */
	protected int computePartialHashCode() {
		// This starts from the reference hash and subtracts each term hashMix(hier, level) *
		// coordinate hash at the pattern positions, using 0xdeadbeef for a null coordinate.
		// ModifiedLocation and MutableSubLocation use the same terms. MutableSubLocation adds its
		// expressed coordinates' terms back on top of this value.
		int partial = reference.hashCode();
		int patternCount = getPatternCount();
		for (int c = 0; c < patternCount; c++) {
			int hier = patternToLocation[c << 1];
			int level = patternToLocation[(c << 1) + 1];
			
			// Pattern positions past the reference depth have no reference coordinate, so there is
			// no term to remove.
			if (reference.getLevelDepth(hier) > level) {
				Object refCoord = reference.getCoordinate(hier, level);
				if (refCoord != null) {
					partial -= LocationUtil.hashMix(hier, level) * refCoord.hashCode();
				} else {
					partial -= LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
				}
			}
		}
		
		return partial;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return partialHashCode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		LocationPattern other = (LocationPattern) obj;
		
		// Pattern positions are read as null through getCoordinate. Two patterns are therefore
		// equal when they have the same depths, the same pattern count and equal non pattern
		// coordinates.
		if (this.getPatternCount() != other.getPatternCount()) {
			return false;
		}
		
		if (reference.getHierarchyCount() != other.getReference().getHierarchyCount()) {
			return false;
		}
		
		for (int d = 0; d < reference.getHierarchyCount(); d++) {
			
			int lDepth  = this.getLevelDepth(d);
			int olDepth = other.getLevelDepth(d);
			
			if (lDepth != olDepth) {
				return false;
			}
			
			for (int l = 0 ; l < lDepth; l++) {
				
				Object coord = this.getCoordinate(d, l);
				Object oCoord = other.getCoordinate(d, l);
				
				if (coord != oCoord && (coord==null || !coord.equals(oCoord))) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Extracts coordinate at the specified <code>(hierarchy, level)</code> position.
	 * 
	 * @return the reference coordinate at the specified <code>(hierarchy, level)</code>, or <code>null</code> for a pattern position.
	 */
	protected Object getCoordinate(int hierarchy, int level) {
		// Pattern positions hide the reference value, so equals ignores it there.
		if (locationToPattern[hierarchy] != null && level < locationToPattern[hierarchy].length && locationToPattern[hierarchy][level] >= 0) {
			return null;
		}
		
		return reference.getCoordinate(hierarchy, level);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "LocationPattern [reference=" + reference + "]";
	}
}
