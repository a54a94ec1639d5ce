package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * Generic implementation of {@link ILocation}, returned by wildcard matching
 * over other {@link ILocation} instances.
 * <p>
 * {@link SubLocation} implementation:
 * <ul>	<li>{@link #hashCode()}	is consistent with {@link #equals(Object)}
 * 		<li>{@link #isRange()} detects range locations
 *</ul>
 * 
 *
 */
public class SubLocation extends AbstractSubLocation {

	private static final long serialVersionUID = 2014937376234634902L;

	/**
	 * Coordinates specifically expressed for the wildcard positions.
	 */
	protected final Object[] expressedCoordinates;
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
	 * @param expressedCoordinates coordinates for the wildcard positions of the pattern,
	 * 			one per pattern position
	 */
	public SubLocation(
			ILocationPattern locationPattern,
			Object[] expressedCoordinates){
		super(locationPattern);

		// Hashcode and range calculation
		int hashCode = locationPattern.hashCode();
		int patternCount = locationPattern.getPatternCount();
		// Exactly one coordinate per wildcard position is required.
		if(null==expressedCoordinates
				||patternCount!=expressedCoordinates.length){
			throw new IllegalArgumentException("Inadequate coordinates: "+
					Arrays.toString(expressedCoordinates)+
					" (pattern= "+locationPattern+")");
		}
		// A pattern that leaves some wildcards uncovered already makes a range. A null or
		// Collection coordinate makes one too.
		boolean range = !locationPattern.coversAllWildcards();
		for(int c=0;c<expressedCoordinates.length;c++){
			Object coordinate = expressedCoordinates[c];
			int hier = locationPattern.getHierarchy(c);
			int level = locationPattern.getLevel(c);
			if(coordinate!=null){
				// The hash is the pattern hash plus hashMix(h, l) * coordinate hash per wildcard.
				// RestrictedLocation subtracts the same terms.
				hashCode+=LocationUtil.hashMix(hier, level) * coordinate.hashCode();
			} else {
				// null uses the same constant as RestrictedLocation's wildcard term.
				hashCode+=LocationUtil.hashMix(hier, level) * ILocation.WILDCARD_HASHCODE;
			}
			if(coordinate==null||coordinate instanceof Collection){
				range = true;
			}
		}

		// The array is stored as given. Hash and range are fixed here, so its contents must not
		// change afterwards.
		this.expressedCoordinates = expressedCoordinates;
		this.hashCode = hashCode;
		this.isRange = range;
	}

	/**
	 * Returns a multidimensional array representing the coordinates of this location
	 */

	@Override
	public Object[][] arrayCopy(){
		Object[][] parentArray = locationPattern.arrayCopy();
		for(int i=0; i<locationPattern.getPatternCount(); i++){
			// Writes each expressed coordinate into its wildcard slot of the pattern's copy.
			parentArray[locationPattern.getHierarchy(i)][locationPattern.getLevel(i)] =
					expressedCoordinates[i];
		}
		return parentArray;
	}

	/**
	 * Returns the coordinate at the requested position.
	 * 
	 * @param hierarchyIdx search hierarchy
	 * @param levelIndex search level
	 * @return the requested coordinate
	 */
	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex){
		int wildCardPosition = locationPattern.getPatternIndex(hierarchyIdx, levelIndex);
		// -1 means the position is not a wildcard.
		if(wildCardPosition==-1){ // Not a wildcard : return match reference coordinate
			return locationPattern.getReference().getCoordinate(hierarchyIdx, levelIndex);
		} else { // Wildcard position : return expressed coordinate
			return expressedCoordinates[wildCardPosition];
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
		else if(o instanceof SubLocation){
			SubLocation other = (SubLocation) o;
			// With the same pattern, comparing coordinates position by position is enough.
			// Different patterns can still describe equal locations, so those go through
			// LocationUtil.
			if(locationPattern==other.locationPattern||locationPattern.equals(other.locationPattern)){
				for(int c=0;c<expressedCoordinates.length;c++){
					Object c1 = expressedCoordinates[c];
					Object c2 = other.expressedCoordinates[c];
					// null equals only null. Identity is tested before equals.
					if(c1==null?c2!=null:c1!=c2&&!c1.equals(c2)){
						return false;
					}
				}
				return true;
			}
			else { // else : compare manually
				return LocationUtil.equals(this, other);
			}
		}
		else if(o instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation)o);
		}
		else return false;
	}
}
