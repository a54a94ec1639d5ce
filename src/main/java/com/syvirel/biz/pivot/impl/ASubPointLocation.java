/*
 * Represents a point location that shares a builder's scope point and stores only the dictionary
 * indices of the builder's wildcard slots. In the scope point, a value below -1 encodes a slot in
 * wildCardValues as -value-2. Any other value is used directly, and a negative result reads back
 * as a null coordinate. Hash, coordinate reads and array copies all combine the builder's fixed
 * data with these stored values. The mapping's hierarchy indices are one-based, and this class
 * converts them to zero-based location indices.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.ISubPointLocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Arrays;

/**
 * Common implementation of {@link ISubPointLocation}
 */
public abstract class ASubPointLocation implements ISubPointLocation {

	/** Location writer */
	protected final PointLocationBuilder builder;
	/** Values of the free tiers */
	protected final int[] wildCardValues;

	/** the hashcode */
	protected int hashCode;

	/**
	 * Constructor.
	 * @param writer the reference writer
	 * @param wildcardValues values of the free tiers
	 */
	public ASubPointLocation(PointLocationBuilder writer, int[] wildcardValues) {
		// Both references are kept as given. getExpressedValues returns this same array, so
		// changing it changes the location.
		this.builder = writer;
		this.wildCardValues = wildcardValues;
	}

	/**
	 * @return computed hashCode
	 */
	protected int computeHashCode() {
		final int[] wildCardToMappingIndexes = this.builder.wildCardToMappingIndexes;
		final IHierarchicalMapping mapping = this.builder.mapping;
		// The builder's partial hash is taken as the base, and one term is added for each wildcard
		// slot, in wildcard order.
		int hashCode = this.builder.partialHashCode;
		final int numWc = wildCardValues.length;
		for(int c=0; c<numWc; c++) {
			final int mappingIdx = wildCardToMappingIndexes[c];
			final Object coordinate = mapping.getDictionaries()[mappingIdx].read(wildCardValues[c]);
			// The mapping numbers hierarchies from one, so subtracting one gives the zero-based
			// index used by locations.
			final int hier = mapping.getHierarchyIndex(mappingIdx)-1;
			final int level = mapping.getLevelIndex(mappingIdx);
			// Each coordinate's hash is weighted by a coefficient derived from its hierarchy and
			// level.
			final int coef = LocationUtil.hashMix(hier, level);

			// A null coordinate uses the fixed wildcard hash so that it still contributes a
			// defined term.
			if(coordinate!=null) {
				hashCode += coef * coordinate.hashCode();
			} else {
				// Fixed hash for a null coordinate
				hashCode += coef * ILocation.WILDCARD_HASHCODE;
			}
		}
		return hashCode;
	}

	@Override
	public int getHierarchyCount() {
		return this.builder.scopeLocation.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		return this.builder.scopeLocation.getLevelDepth(hierarchyIndex);
	}

	@Override
	public boolean isCoordinateExpressed(int mappingIdx) {
		final IHierarchicalMapping mapping = this.builder.mapping;
		final int h = mapping.getHierarchyIndex(mappingIdx)-1;
		final int l = mapping.getLevelIndex(mappingIdx);
		// A level is expressed when it lies within the scope location's depth for its hierarchy.
		// For example, with depth 2, levels 0 and 1 are expressed and level 2 is not.
		return this.builder.scopeLocation.getLevelDepth(h) > l;
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, final int levelIndex) {
		final PointLocationBuilder writer = this.builder;
		// Level 0 of a hierarchy that has an All level returns the literal member without reading
		// a dictionary. The mapping expects the one-based hierarchy index, hence the +1.
		if(levelIndex==0 && writer.mapping.hierarchyHasAll(hierarchyIndex+1)) {
			return "AllMember";
		} else {
			final int mappingIdx = writer.mapping.getCoordinate(hierarchyIndex + 1, levelIndex);

			final int valueDic = getDictionarizedCoordinate(mappingIdx);
			// A negative dictionarized value reads back as a null coordinate.
			return valueDic >= 0 ? writer.mapping.getDictionaries()[mappingIdx].read(valueDic) : null;
		}
	}

	@Override
	public Object[][] arrayCopy() {
		final PointLocationBuilder writer = this.builder;
		final IHierarchicalMapping mapping = writer.mapping;
		final int[] wildCards = writer.wildCardToMappingIndexes;
		final int[] wcValues = this.wildCardValues;
		// The method starts from a copy of the scope location and overwrites only the wildcard
		// cells with their decoded values.
		final Object[][] copy = writer.scopeLocation.arrayCopy();
		final int numWc = wildCards.length;
		for(int expressedCoord=0; expressedCoord<numWc; expressedCoord++) {
			final int mappingIdx = wildCards[expressedCoord];
			final Object value = writer.mapping.getDictionaries()[mappingIdx].read(wcValues[expressedCoord]);
			copy[mapping.getHierarchyIndex(mappingIdx)-1][mapping.getLevelIndex(mappingIdx)] = value;
		}
		return copy;
	}

	@Override
	public boolean isRange() {
		return false;

	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}


	@Override
	public ILocationPattern createWildCardPattern() {
		return new LocationPattern(this);
	}
	
	public IHierarchicalMapping getMapping() {
		return this.builder.mapping;
	}

	@Override
	public int getDictionarizedCoordinate(int mappingIdx) {
		final int scopePointVal = this.builder.scopePoint[mappingIdx];
		// The encoding maps -2 to wildCardValues[0] and -5 to wildCardValues[3]. Any value of -1
		// or above is returned unchanged.
		return scopePointVal < -1 ? this.wildCardValues[-scopePointVal-2] : scopePointVal;
	}

	@Override
	public IPointLocationBuilder getLocationBuilder() {
		return this.builder;
	}

	@Override
	public int[] getExpressedValues() {
		return this.wildCardValues;
	}

	@Override
	public abstract int hashCode();

	@Override
	public boolean equals(Object obj) {
		if(obj==null) {
			return false;
		} else if(obj==this) {
			return true;
		} if(obj instanceof ASubPointLocation) {
			// Another sub point location is compared through the encoded values, without building
			// coordinate arrays.
			return ASubPointLocation.equals(this, (ASubPointLocation) obj);
		} else if(obj instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) obj);
		} else {
			return false;
		}
	}

	/**
	 * Tests the equality of two {@link ASubPointLocation}.
	 * @param l1 first point
	 * @param l2 second point
	 * @return true if equals, false otherwise
	 */
	protected static boolean equals(ASubPointLocation l1, ASubPointLocation l2) {
		if(l1.builder==l2.builder) {
			// A shared builder implies a shared scope point, so comparing the wildcard values is
			// enough.
			return Arrays.equals(l1.wildCardValues, l2.wildCardValues);
		} else {
			final int[] scope1 = l1.builder.scopePoint;
			final int[] scope2 = l2.builder.scopePoint;
			final int numCoords = scope1.length;
			for(int c=0; c<numCoords; c++) {
				final int val1 = scope1[c];
				final int val2 = scope2[c];
				// When either side has a wildcard slot at c, the decoded indices are compared.
				// Otherwise the raw scope values are compared. The second scope point must be at
				// least as long as the first.
				if(val1<-1 || val2<-1) {
					if(l1.getDictionarizedCoordinate(c)!=l2.getDictionarizedCoordinate(c)) {
						return false;
					}
				} else if(val1!=val2) {
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}
}
