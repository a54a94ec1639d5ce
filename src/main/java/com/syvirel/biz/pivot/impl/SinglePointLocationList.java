/*
 * Presents one scope as a point list with exactly one entry, at position 0, whose point is the
 * scope's cleansed location. The constructor rejects range locations, then builds an inner wrapper
 * that shows the list as an IPointLocation. Almost every read, hash and copy goes through
 * cleansedScope, while dictionarized coordinates come from the scope's point array. Lookups by
 * location return 0 on a match and -1 otherwise, and any position other than 0 yields null, -1 or
 * 0. All fields are final, so clone returns the same instance, and transporters and reduction
 * filters are built directly from this list.
 */
package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationListTransporter;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.impl.PointListReductionFilterFactory;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * {@link IPointLocationList} containing a single point: the cleansed location
 * of its {@link IScopeLocation}.
 *
 */
public class SinglePointLocationList implements IPointLocationList {

	/** Generic scope */
	protected final IScopeLocation scope;
	/** Cleansed scope (usable as pattern-compliant ILocation) */
	protected final ILocation cleansedScope;
	/** pointLocation wrapper */
	protected final IPointLocation pointLocation;

	/**
	 * Create a new SinglePointLocationList.
	 * @param scope A scope whose cleansed location is not a range
	 */
	public SinglePointLocationList(IScopeLocation scope) {
		// A range cleansed location is rejected here, before scope and the wrapper are set, so the
		// list's one entry is always a single point.
		this.cleansedScope = scope.getCleansedLocation();
		if(cleansedScope.isRange()) {
			throw new IllegalArgumentException("Cannot create a SinglePointLocationList with a range location : " + scope);
		}
		this.scope = scope;
		// The wrapper keeps only a back reference and reads this list's fields on each call, so it
		// sees the scope and cleansed location assigned above.
		this.pointLocation = new SinglePointLocationListAsPointLocation(this);
	}


	@Override
	public boolean isCoordinateExpressed(int mappingIdx) {
		IHierarchicalMapping mapping = scope.getHierarchicalMapping();
		// The mapping's hierarchy index is one higher than the index the location uses, hence the
		// -1; e.g. mapping hierarchy 3 is location hierarchy 2. A level counts as expressed when
		// the depth exceeds it, so a depth of 2 expresses levels 0 and 1.
		int h = mapping.getHierarchyIndex(mappingIdx)-1;
		int l = mapping.getLevelIndex(mappingIdx);
		return cleansedScope.getLevelDepth(h)>l;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return scope.getHierarchicalMapping();
	}

	@Override
	public int getIndex(ILocation location) {
		// The identity test skips a full equals when the very same location is passed; 0 is the
		// only index there is.
		return cleansedScope==location||cleansedScope.equals(location)?0:-1;
	}

	@Override
	public int mapLocation(ILocation location) {
		return cleansedScope==location||cleansedScope.equals(location)?0:-1;
	}

	@Override
	public long mapLocationInScope(IPointLocationReader location, int[] buffer) {
		// The mapped index, 0 or -1, is combined with the reusable-buffer flag; the buffer
		// argument is not read, matching the empty array from createMappingBuffer.
		return Bits.setFlags(mapLocation(location), IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER);
	}

	@Override
	public long mapCoveringLocation(IPointLocationReader location, int[] buffer) {
		// Always maps to position 0 without looking at the location, flagged as reusing the
		// buffer.
		return Bits.setFlags(0L, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER);
	}

	@Override
	public int[] createMappingBuffer() {
		return QfsArrays.EMPTY_INT_ARRAY;
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIndex, int levelIndex) {
		// Only position 0 exists; any other position gives null.
		return position==0
				?pointLocation.getCoordinate(hierarchyIndex, levelIndex)
				:null;
	}

	@Override
	public int getDictionarizedCoordinate(int position, int mappingIdx) {
		// Any position other than 0 gives -1.
		return position==0
				?pointLocation.getDictionarizedCoordinate(mappingIdx)
				:-1;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void forEachPoint(IPointProcedure procedure) {
		procedure.execute(pointLocation, 0);
	}

	@Override
	public int computeHashCode(int position) {
		// Uses the same hash as the point wrapper, which also returns cleansedScope.hashCode;
		// other positions hash to 0.
		return position==0?cleansedScope.hashCode():0;
	}

	@Override
	public SinglePointLocationList clone() {
		// All fields are final, so sharing this instance stands in for a copy.
		return this;
	}


	@Override
	public IScopeLocation getScope() {
		return scope;
	}

	@Override
	public Object[][] arrayCopy(int position) {
		// The position is not checked; the copy always comes from the cleansed location.
		return cleansedScope.arrayCopy();
	}

	/**
	 * Creates a new list on the given expanded scope.
	 */
	@Override
	public IPointLocationList expandScope(IScopeLocation expandedScope) {
		// Goes through the constructor, so it throws if the expanded scope's cleansed location is
		// a range.
		return new SinglePointLocationList(expandedScope);
	}


	/** 
	 * {@link SinglePointLocationListTransporter} instance representing this list
	 */
	@Override
	public IPointLocationListTransporter createTransporter() {
		return new SinglePointLocationListTransporter(this);
	}

	@Override
	public String toString() {
		return cleansedScope.toString();
	}

	@Override
	public IPointListReductionFilter createReductionFilter(IScopeLocation reducedScope) {
		return PointListReductionFilterFactory.newInstance(this, reducedScope);
	}

	/**
	 * IPointLocation-compliant wrapper for {@link SinglePointLocationList}
	 *
	 */
	protected static class SinglePointLocationListAsPointLocation implements IPointLocation {

		/** Backing SinglePointLocationList */
		protected final SinglePointLocationList singlePointList;

		public SinglePointLocationListAsPointLocation(SinglePointLocationList singlePointList) {
			this.singlePointList = singlePointList;
		}

		@Override
		public int getHierarchyCount() {
			return singlePointList.cleansedScope.getHierarchyCount();
		}

		@Override
		public int getLevelDepth(int hierarchyIndex) {
			return singlePointList.cleansedScope.getLevelDepth(hierarchyIndex);
		}

		@Override
		public boolean isCoordinateExpressed(int mappingIdx) {
			IHierarchicalMapping mapping = singlePointList.getHierarchicalMapping();
			// Same -1 offset between mapping and location hierarchy indexes as in the list's own
			// method.
			int h = mapping.getHierarchyIndex(mappingIdx)-1;
			int l = mapping.getLevelIndex(mappingIdx);
			return singlePointList.cleansedScope.getLevelDepth(h)>l;
		}

		@Override
		public Object getCoordinate(int hierarchyIndex, int levelIndex) {
			return singlePointList.cleansedScope.getCoordinate(hierarchyIndex, levelIndex);
		}

		@Override
		public Object[][] arrayCopy() {
			return singlePointList.cleansedScope.arrayCopy();
		}

		@Override
		public boolean isRange() {
			return singlePointList.cleansedScope.isRange();
		}

		@Override
		public ILocationPattern createPattern(boolean[][] pattern) {
			return singlePointList.cleansedScope.createPattern(pattern);
		}

		@Override
		public ILocationPattern createWildCardPattern() {
			return singlePointList.cleansedScope.createWildCardPattern();
		}

		public IHierarchicalMapping getMapping() {
			return singlePointList.getHierarchicalMapping();
		}

		@Override
		public int getDictionarizedCoordinate(int mappingIdx) {
			// The only read that uses the scope's point array, indexed by mapping index, rather
			// than cleansedScope.
			return singlePointList.scope.getPoint()[mappingIdx];
		}

		@Override
		public IPointLocation asImmutable() {
			// The wrapper has no state beyond its final back reference, so it is returned as its
			// own immutable form.
			return this;
		}
		
		@Override
		public String toString() {
			return singlePointList.cleansedScope.toString();
		}

		@Override
		public int hashCode() {
			return singlePointList.cleansedScope.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if(obj==this){
				return true;
			} else if(obj==null) {
				return false;
			} if(obj instanceof SinglePointLocationListAsPointLocation) {
				SinglePointLocationList other = ((SinglePointLocationListAsPointLocation) obj).singlePointList;
				// Two wrappers are equal when their cleansed locations are the same object or are
				// equal.
				return singlePointList.cleansedScope==other.cleansedScope||singlePointList.cleansedScope.equals(other.cleansedScope);
			} else if(obj instanceof ILocation) {
				// Any other ILocation is compared through the cleansed location's equals, in line
				// with hashCode above also coming from cleansedScope.
				return singlePointList.cleansedScope.equals(obj);
			} else {
				return false;
			}
		}
	}
}
