/*
 * A shared, unmodifiable cell set that holds no locations and no measures. Every read returns an
 * empty, null, zero or -1 result, and each visitor method returns without calling the procedure.
 * Each merge or writer-factory call throws UnsupportedOperationException. The position-based
 * accessors throw NullPointerException, because there is no location at any position.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetExpander;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cellset.IDirectCellSetWriter;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * 
 * Empty {@link IScopedCellSet} that do not contain any data.
 * 
 *
 */
public class EmptyCellSet implements IScopedCellSet {
	private static final long serialVersionUID = 63921200690198192L;
	/**
	 * The constructor is private, so this eagerly built instance and the one Expander below are
	 * the only objects of these classes.
	 */
	private static final EmptyCellSet instance = new EmptyCellSet();
	private static final Expander expanderInstance = new Expander();

	public static EmptyCellSet getInstance() {
		return instance ;
	}
	
	public static Expander getExpander() {
		return expanderInstance;
	}
	
	private EmptyCellSet() {
	}
	
	/**
	 * A fresh zero-length array is returned on each call, so a caller that writes into it affects
	 * no one else.
	 */
	public String[] availableMeasures() {
		return new String[0];
	}

	public void forEachCell(ICellProcedure procedure) {}

	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {}

	public void forEachLocation(IIndexProcedure procedure) {}

	public void forEachLocation(ILocationProcedure procedure) {}

	public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {}

	public Object getCellValue(ILocation location, String measure) {
		return null;
	}

	public Object getCellValue(int rowId, String measure) {
		return null;
	}

	public ILocation getLocation(int rowId) {
		return null;
	}

	@Override
	public Set<ILocation> getLocations() {
		return Collections.emptySet();
	}

	public int getLocationCount(ILocation scope) {
		return 0;
	}

	/**
	 * -1 is the not-found position. It agrees with getRowIdUpperBound returning 0, which leaves
	 * the row range [0, 0) empty.
	 */
	public int getRowId(ILocation location) {
		return -1;
	}

	public int getRowIdUpperBound() {
		return 0;
	}

	public boolean isEmpty() {
		return true;
	}
	
	/**
	 * Both this method and getPartialCellSet return null rather than an empty object, so callers
	 * must check for null before using the result.
	 */
	@Override
	public IAggregateStore getAggregates() {
		return null;
	}

	@Override
	public ICellSet getPartialCellSet(Collection<ILocation> scopes, Collection<String> measures) {
		return null;
	}
	
	/**
	 * Maps any collection of locations to the immutable empty set. Its constructor is private, so
	 * getExpander's instance is the only one.
	 */
	public static class Expander implements ICellSetExpander {
		
		private Expander() {
		}
		
		public Set<ILocation> expandLocations(Collection<ILocation> locations) {
			return Collections.emptySet();
		}

	}

	public void forEachLocation(ILocationProcedure procedure, ILocation scope) {}

	/**
	 * The shared instance never changes state: merge, unsafeMerge and both writer factories throw
	 * UnsupportedOperationException.
	 */
	public void merge(IScopedCellSet scopeCellset) {
		throw new UnsupportedOperationException();
	}

	public void unsafeMerge(IScopedCellSet scopeCellset) {
		throw new UnsupportedOperationException();
	}

	public IDirectCellSetWriter createDirectCellSetWriter(ILocation scope, IAggregateStore aggregateStore) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IBufferedCellSetWriter createBufferedCellSetWriter(ILocation scope, String measure) {
		throw new UnsupportedOperationException();
	}
	
	public int getLocationCount() {
		return 0;
	}

	/**
	 * There is no location to read, so this method and the next two fail with a message naming the
	 * requested position. That is what getLocation(position) followed by a call on the result
	 * would do here, since getLocation returns null.
	 */
	public int getHierarchyCount(int position) {
		throw new NullPointerException("No location stored at position " + position);
	}

	public int getLevelDepth(int position, int hierarchyIdx) {
		throw new NullPointerException("No location stored at position " + position);
	}

	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		throw new NullPointerException("No location stored at position " + position);
	}
}
