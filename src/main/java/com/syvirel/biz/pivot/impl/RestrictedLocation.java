package com.syvirel.biz.pivot.impl;

import com.selsaren.trove.impl.QIntIntHashMap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import gnu.trove.map.TIntIntMap;
import gnu.trove.procedure.TIntIntProcedure;

import java.util.Arrays;
import java.util.Collection;

/**
 * {@link ILocation} implementation built from an already existing {@link ILocation}
 * by restricting the number of expressed levels of some hierarchies.
 *
 */
public class RestrictedLocation implements ILocation {

	/** 
	 * Parent location
	 */
	protected final ILocation originalLocation;
	/** 
	 * Depth of every restricted hierarchy. The map's no entry value if the hierarchy is not restricted. 
	 */
	protected final TIntIntMap restrictedHierarchies;
	/** 
	 * Hashcode (pre-computed with formula: originalLocation.hashcode - H) 
	 */
	protected final int hashCode;
	/** 
	 * Range property (pre-computed) 
	 */
	protected final boolean isRange;

	/**
	 * Constructor.
	 * 
	 * @param originalLocation original location (before restriction)
	 * @param restrictedHierarchies depths of every restricted hierarchy
	 */
	public RestrictedLocation(ILocation originalLocation, TIntIntMap restrictedHierarchies) {
		// Input validation
		if(restrictedHierarchies==null) {
			throw new NullPointerException("modifiedHierarchies cannot be null.");
		}

		// Field assignment
		this.originalLocation = originalLocation;
		// getLevelDepth treats the map's no-entry value as "not restricted", so that value must
		// not collide with a real depth such as 0. A map that doesn't meet this is replaced by a
		// copy.
		this.restrictedHierarchies = ensureNoEntryValue(restrictedHierarchies);

		// hashcode calculation
		final boolean[] restrictedIsRange = new boolean[] {false};
		// One-element arrays let the anonymous procedure write results back, since captured locals
		// must be effectively final.
		final int[] restrictedHashCode = new int[] {0};
		this.restrictedHierarchies.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int hIdx, int restrictedDepth) {
				int maxDepth = originalLocation.getLevelDepth(hIdx);

				// Walks only the levels that the restriction drops. For example, original depth 3
				// restricted to 1 visits levels 1 and 2. A restriction at or beyond the original
				// depth drops nothing.
				for(int l=restrictedDepth;l<maxDepth;l++) {
					Object coordinate = originalLocation.getCoordinate(hIdx,l);

					int coef= LocationUtil.hashMix(hIdx, l);
					if(coordinate!=null){
						if(coordinate instanceof Collection){
							restrictedIsRange[0]=true;
						}
						// Each dropped level's term is the one SubLocation adds per coordinate,
						// hashMix(h, l) * coordinate hash. Subtracting it removes that level from
						// the original hash.
						restrictedHashCode[0]+=coef*coordinate.hashCode();
					} else { // Same hashcode as wildcard
						// A null coordinate counts as a wildcard: it is a range, and its hash term
						// uses the same constant as SubLocation.
						restrictedIsRange[0]=true;
						restrictedHashCode[0]+=coef*ILocation.WILDCARD_HASHCODE;
					}
				}
				return true;
			}
		});
		this.hashCode = originalLocation.hashCode() - restrictedHashCode[0];

		// range calculation
		if(restrictedIsRange[0]) {
			// A dropped level was a range, so the range may have gone with it. Rescan the levels
			// that remain, bounded by the restricted depth. When no dropped level was a range, the
			// original flag still holds.
			boolean hasRange = false;

			int numHierarchies = originalLocation.getHierarchyCount();
			for(int h=0;h<numHierarchies;h++){
				int depth = getLevelDepth(h);
				for(int l=0;l<depth;l++){
					Object coordinate = originalLocation.getCoordinate(h, l);
					if(coordinate==null||coordinate instanceof Collection){
						hasRange = true;
						break;
					}
				}
				if(hasRange) {
					break;
				}
			}

			this.isRange = hasRange;
		} else { // leave range property unmodified
			this.isRange = originalLocation.isRange();
		}
	}

	/**
	 * Ensures the restrictions map has a no entry value less than 0,
	 * copying it into a {@link QIntIntHashMap} otherwise.
	 * 
	 * @param restrictionsMap the map to validate
	 */
	protected TIntIntMap ensureNoEntryValue(TIntIntMap restrictionsMap) {
		// Only a negative no-entry value is kept as is.
		if(restrictionsMap.getNoEntryValue()<0) {
			return restrictionsMap;
		} else {
			TIntIntMap result = new QIntIntHashMap(restrictionsMap.size());
			result.putAll(restrictionsMap);
			return result;
		}
	}

	@Override
	public int getHierarchyCount() {
		return originalLocation.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int hierarchyIdx) {
		int restrictedDepth = restrictedHierarchies.get(hierarchyIdx);
		if(restrictedDepth!=restrictedHierarchies.getNoEntryValue()){
			// A restriction deeper than the original location never adds levels.
			return Math.min(restrictedDepth,originalLocation.getLevelDepth(hierarchyIdx));
		}
		else return originalLocation.getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int hierarchyIdx, int levelIndex) {
		return originalLocation.getCoordinate(hierarchyIdx, levelIndex);
	}

	@Override
	public Object[][] arrayCopy() {
		final Object[][] copy = originalLocation.arrayCopy();
		
		restrictedHierarchies.forEachEntry(new TIntIntProcedure() {
			@Override
			public boolean execute(int hIdx, int maxDepth) {
				Object[] path = copy[hIdx];
				// Paths already shorter than the restriction are left untouched.
				if (path.length > maxDepth) {
					copy[hIdx] = Arrays.copyOf(path, maxDepth);
				}
				return true;
			}
		});

		return copy;
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this,pattern);
	}

	@Override
	public ILocationPattern createWildCardPattern() {
		return new LocationPattern(this);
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
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) obj);
		}
		return false;
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}
}
