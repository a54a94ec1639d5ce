/*
 * A location given by a pattern over a reference location plus one integer code per pattern
 * position, each decoded on demand through the mapping's dictionary for that hierarchy and level.
 * The constructor checks the codes against the pattern count, decodes each once to precompute the
 * hash code and the range flag, and afterwards keeps only the codes. Positions the pattern does
 * not cover are read from the reference. Mapping hierarchy indices are one higher than location
 * hierarchy indices, so every mapping lookup adds 1 and getHierarchyCount subtracts 1.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationPattern;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A point location whose wildcard coordinates are read from the dictionaries of a hierarchical mapping.
 */
public class PointLocation implements ILocation {

	/** Hierarchical mapping. */
	final IHierarchicalMapping mapping;
	
	/** Pattern of the point. */
	final ILocationPattern pattern;
	
	/** Point expressed coordinates. */
	final int[] expressedCoordinates;
	
	/** Range marker. */
	protected final boolean isRange;
	
	/** Final hash code. */
	final int hashCode;

	/**
	 * Constructor.
	 * @param mapping  the hierarchical mapping
	 * @param pattern  the pattern of the point
	 * @param expressedCoordinates  the expressed coordinates of the point
	 */
	public PointLocation(IHierarchicalMapping mapping, ILocationPattern pattern, int[] expressedCoordinates) {
		this.mapping = mapping;		
		this.expressedCoordinates = expressedCoordinates;
		this.pattern = pattern;
		final int patternCount = pattern.getPatternCount();
		if (null == expressedCoordinates || patternCount != expressedCoordinates.length) {
			// Exactly one code per pattern position is required; without this check later reads
			// would go out of bounds.
			throw new IllegalArgumentException("Inadequate coordinates: " + Arrays.toString(expressedCoordinates) + " (pattern= " + pattern + ")");
		}
		
		/* cache hascode */
		final ILocation reference = pattern.getReference();
		// The hash starts from the reference's hash and, for each covered position, swaps that
		// position's reference term for the term of the decoded coordinate.
		int hashCode = reference.hashCode();
		// A pattern that does not cover all wildcards leaves the point a range; a null or
		// collection coordinate below also makes it one.
		boolean range = pattern.coversAllWildcards() ? false : true;
		for (int c = 0; c < expressedCoordinates.length; ++c) {
			final int expressedCoordinate = expressedCoordinates[c];
			
			final int hier = pattern.getHierarchy(c);
			final int level = pattern.getLevel(c);
			final int globalCoordinate = mapping.getCoordinate(hier + 1, level); /* note that we are accessing a mapping, so hier+1 */
			
			final Object coordinate = mapping.getDictionaries()[globalCoordinate].read(expressedCoordinate);
			
			/* hashcode */
			if (reference.getLevelDepth(hier) > level) {
				// Only a reference that reaches this level has a term to take out; a null
				// reference coordinate counts with the wildcard hash.
				final Object refCoord = reference.getCoordinate(hier, level);
				if (refCoord != null) {
					hashCode -= LocationUtil.hashMix(hier, level) * refCoord.hashCode();					
				} else {
					hashCode -= LocationUtil.hashMix(hier,  level) * ILocation.WILDCARD_HASHCODE;
				}
			}
			
			if (coordinate != null) {
				hashCode += LocationUtil.hashMix(hier, level)  * coordinate.hashCode();
			} else {
				hashCode += LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
			}
		    	
			if (coordinate == null || coordinate instanceof Collection<?>) {
				range = true;	
			}
		}
		
		this.hashCode =  hashCode;
		isRange = range;
	}
	
	@Override
	public int getHierarchyCount() {
		// The mapping holds one more hierarchy than the location exposes.
		return mapping.getHierarchyCount() - 1;
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		
		// Level depths come from the reference, so the codes never change a depth.
		return  pattern.getReference().getLevelDepth(hierarchyIndex);
		
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		final int wildCardPosition = pattern.getPatternIndex(hierarchyIndex, levelIndex);
		
		// -1 means the pattern does not cover this position, so the reference's own coordinate
		// applies.
		if (wildCardPosition == -1) {
			return pattern.getReference().getCoordinate(hierarchyIndex, levelIndex);
		} else {
			final int globalCoordinate = mapping.getCoordinate(hierarchyIndex + 1, levelIndex);
			final int expressedCoordinate = expressedCoordinates[wildCardPosition];
			return mapping.getDictionaries()[globalCoordinate].read(expressedCoordinate);
		}
	}

	@Override
	public Object[][] arrayCopy() {
		// Starts from the pattern's array and overwrites every covered position with its decoded
		// member.
		final Object[][] parentArray = pattern.arrayCopy();
		
		final int patternCount = pattern.getPatternCount();
		for (int i = 0; i < patternCount; ++i) {
			final int d = pattern.getHierarchy(i);
			final int l = pattern.getLevel(i);
			
			final int globalCoordinate = mapping.getCoordinate(d + 1, l);
			final int expressedCoordinate = expressedCoordinates[i];
			parentArray[d][l] = mapping.getDictionaries()[globalCoordinate].read(expressedCoordinate);
		}

		return parentArray;
	}
	
	@Override
	public boolean isRange() {
		return isRange;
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
	public int hashCode() {
		return hashCode;
	}
	
	@Override
	public final boolean equals(Object obj) {		
		if (obj == null) {
			return false;
		} else if (obj instanceof PointLocation && ((PointLocation) obj).pattern == pattern) {
			/* fast path of exactly the same case */
			return Arrays.equals(this.expressedCoordinates, ((PointLocation) obj).expressedCoordinates);
		} else if (obj instanceof ILocation) {
			// The fast path above compares codes only when both points share the same pattern
			// instance; any other location is compared by coordinates through LocationUtil.
			return LocationUtil.equals(this, (ILocation) obj);			
		} else {
			return false;
		}
	}	

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

}
