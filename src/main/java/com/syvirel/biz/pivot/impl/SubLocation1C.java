package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Collection;

/**
 * Generic implementation of {@link ILocation}, returned by wildcard matching
 * over other {@link ILocation} instances.
 */
public class SubLocation1C extends AbstractSubLocation {

	private static final long serialVersionUID = 2014937376234634902L;


	/**
	 * Coordinate expressed for the single wildcard position.
	 */
	protected final Object c1;

	/**
	 * Location hashCode
	 */
	protected final int hashCode;
	/**
	 * Range or not range
	 */
	protected final boolean isRange;

	/**
	 * Constructor.
	 * 
	 * @param locationPattern location pattern
	 * @param c1 coordinate for the single wildcard position of the pattern
	 */
	public SubLocation1C(
			ILocationPattern locationPattern,
			Object c1){
		super(locationPattern);

		// Hashcode and range calculation
		int hashCode = locationPattern.hashCode();
		int patternCount = locationPattern.getPatternCount();
		// The pattern must have exactly one wildcard.
		if(patternCount!=1){
			throw new IllegalArgumentException("Inadequate coordinates: "+
					c1+
					" (pattern= "+locationPattern+")");
		}
		// An uncovered wildcard, a null coordinate or a Collection coordinate makes this a range.
		boolean range = !locationPattern.coversAllWildcards();
		int hier = locationPattern.getHierarchy(0);
		int level = locationPattern.getLevel(0);
		if(c1!=null){
			// The formula is SubLocation's with a single term, so equal locations hash alike
			// across both classes.
			hashCode+=LocationUtil.hashMix(hier, level) * c1.hashCode();
		} else {
			hashCode+=LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
		}
		if(c1==null||c1 instanceof Collection){
			range = true;
		}

		this.c1 = c1;
		this.hashCode = hashCode;
		this.isRange = range;
	}

	/**
	 * Returns a multidimensional array representing the coordinates of this location
	 */
	@Override
	public Object[][] arrayCopy(){
		Object[][] parentArray = locationPattern.arrayCopy();
		// Writes c1 into the single wildcard slot of the pattern's copy.
		parentArray[locationPattern.getHierarchy(0)][locationPattern.getLevel(0)] = c1;
		return parentArray;
	}

	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex){
		int wildCardPosition = locationPattern.getPatternIndex(hierarchyIdx, levelIndex);
		// The only wildcard has pattern index 0, so any other index, -1 included, reads the
		// reference coordinate.
		if(wildCardPosition!=0){ // Not a wildcard : return match reference coordinate
			return locationPattern.getReference().getCoordinate(hierarchyIdx, levelIndex);
		} else { // Wildcard position : return expressed coordinate
			return c1;
		}
	}

	@Override
	public boolean isRange() {
		return isRange;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if(o==null){
			return false;
		}
		else if(o instanceof SubLocation1C){
			SubLocation1C other = (SubLocation1C) o;
			if(locationPattern==other.locationPattern||locationPattern.equals(other.locationPattern)){
				// null equals only null. Identity is tested before equals.
				return c1==null?other.c1==null:c1==other.c1||c1.equals(other.c1);
			}
			else { // else : compare manually
				// Different patterns can still describe equal locations.
				return LocationUtil.equals(this, other);
			}
		}
		else if(o instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation)o);
		}
		else return false;
	}
}
