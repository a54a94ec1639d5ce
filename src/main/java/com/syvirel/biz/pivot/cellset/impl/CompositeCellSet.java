package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Simple {@link ICellSet} implementation that is assembled on the fly from a collection of existing
 * {@link ICellSet} instances.
 * 
 *
 */
public class CompositeCellSet implements ICellSet {

	private static final long serialVersionUID = 5569073128761858313L;

	protected final ICellSet[] cellsets;

	/** One bitmap of rows for each underlying {@link ICellSet} */
	protected final IBitmap[] cellsetsBitmaps;

	/** Global dictionary of all locations retrieved from underlying {@link ICellSet}s */
	protected final IWritableDictionary<ILocation> allLocations;

	/** The set of all measures from underlying {@link ICellSet}s */
	protected final Set<String> allMeasures;

	/**
	 * Duplicates are dropped in first-seen order. The measures kept are the intersection of every
	 * cell set's measures, and each location is assigned to one bitmap only. If the first cell set
	 * has no measures, the next cell set's measures are taken as they are. Throws
	 * UnsupportedOperationException when a later intersection becomes empty.
	 */
	public CompositeCellSet(Collection<ICellSet> cellsets) {
		// Eliminates duplicate cell sets
		HashSet<ICellSet> uniqueCellSets = new LinkedHashSet<ICellSet>(cellsets);
		this.cellsets = uniqueCellSets.toArray(new ICellSet[uniqueCellSets.size()]);
		cellsetsBitmaps = new IBitmap[this.cellsets.length];

		// Initialize all structures
		allLocations = new Dictionary<ILocation>();
		final LocationIndexingProcedure indexingProcedure = new LocationIndexingProcedure(allLocations);
		allMeasures = new LinkedHashSet<>();

		for (int i = 0; i < this.cellsets.length; i++) {

			// Get available measured for cell set i and preprocess it to compute intersection
			final String[] cellSetMeasures = this.cellsets[i].availableMeasures();

			// Empty means no cell set with measures has been seen yet, so this one's measures are
			// taken as the starting set.
			if (allMeasures.isEmpty()) {
				// Simply register source measures
				for (int j = 0; j < cellSetMeasures.length; j++) {
					allMeasures.add(cellSetMeasures[j]);
				}
			} else {
				// Keep only the measures shared with this cell set
				final Iterator<String> iter = allMeasures.iterator();
				while (iter.hasNext()) {
					final String alreadyAvailableMeasure = iter.next();
					boolean measureInCellSet = false;
					for (int j = 0; j < cellSetMeasures.length; j++) {
						if (alreadyAvailableMeasure.equals(cellSetMeasures[j])) {
							measureInCellSet = true;
							break;
						}
					}

					if (!measureInCellSet) {
						// Removing through the iterator keeps the LinkedHashSet order of the
						// surviving measures and avoids ConcurrentModificationException.
						iter.remove();
					}
				}

				if (allMeasures.isEmpty()) {
					throw new UnsupportedOperationException("Cannot build a composite cell set out of non measure-compatible cell sets");
				}
			}

			// Create one new bitmap for target cellset
			cellsetsBitmaps[i] = new Bitmap();

			// Create location -> bitmap bit correspondence
			indexingProcedure.setBitmap(cellsetsBitmaps[i]);
			// The procedure sets a bit only for locations not yet in the dictionary. A location
			// shared by several cell sets therefore belongs to the bitmap of the first one, so the
			// bitmaps never overlap.
			this.cellsets[i].forEachLocation(indexingProcedure);
		}

	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#availableMeasures()
	 */
	@Override
	public String[] availableMeasures() {
		// A new array on each call, in the first cell set's measure order minus the removed ones.
		return allMeasures.toArray(new String[allMeasures.size()]);
	}

	public void forEachCell(ICellProcedure procedure) {
		forEachCell(procedure, availableMeasures());
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#forEachCell(com.syvirel.biz.pivot.cellset.ICellProcedure, java.lang.String[])
	 */
	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
		// Copy the selected measures into an array
		final List<String> filteredMeas = new ArrayList<String>(selectedMeasures.length);
		for (int i = 0; i < selectedMeasures.length; i++) {
			filteredMeas.add(selectedMeasures[i]);
		}
		final String[] filteredMeasArray = filteredMeas.toArray(new String[filteredMeas.size()]);

		// Iterate on all cells of all underlying cell sets (using the corresponding bitmap)
		final BitmapCellProcedure bitmapProc = new BitmapCellProcedure(filteredMeasArray, procedure);
		// The bitmaps are disjoint, so each location is visited once, with values from the cell
		// set that owns it.
		for (int i = 0; i < cellsetsBitmaps.length; i++) {
			bitmapProc.setCellSetIndex(i);
			cellsetsBitmaps[i].forEachBit(bitmapProc);

			// Breaks the loop if the ICellProcedure has interrupted the iteration
			if (bitmapProc.isInterrupted()) {
				return;
			}
		}

	}

	/**
	 * Passes the row ids 0 to size-1, which are the dictionary positions.
	 */
	public void forEachLocation(IIndexProcedure procedure) {
		final int numLocations = allLocations.size();
		for (int i = 0; i < numLocations; i++) {
			if (!procedure.execute(i)) {
				return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#forEachLocation(com.syvirel.biz.pivot.cube.provider.ILocationProcedure)
	 */
	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		for (int i = 0; i < allLocations.size(); i++) {
			if (!procedure.execute(allLocations.read(i), i)) {
				return;
			}
		}
	}

	public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {

		// An empty selection means all the shared measures.
		final String[] measureSelection = selectedMeasures.length == 0 ? availableMeasures() : selectedMeasures;
		// This buffer is reused for every location, so procedures must copy it if they keep values
		// beyond the call.
		final Object[] buffer = new Object[measureSelection.length];

		final int nbLocations = allLocations.size();
		for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {

			for (int m = 0; m < measureSelection.length; m++) {
				final String measure = measureSelection[m];
				buffer[m] = getCellValue(aggregateId, measure);
			}

			// Execute on cell set procedure if at least one measure value is not null
			for (int m = 0; m < measureSelection.length; m++) {
				if (buffer[m] != null) {
					if (!procedure.execute(allLocations.read(aggregateId), aggregateId, buffer)) {
						return;
					} else {
						break;
					}
				}
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#getCellValue(com.syvirel.biz.pivot.ILocation, java.lang.String)
	 */
	@Override
	public Object getCellValue(ILocation location, String measure) {
		// A negative position means the location came from no underlying cell set.
		final int locId = allLocations.getPosition(location);

		if (locId >= 0) {
			for (int i = 0; i < cellsetsBitmaps.length; i++) {
				// Only the owning cell set is asked. Other cell sets holding the same location are
				// never consulted.
				if (cellsetsBitmaps[i].get(locId)) {
					return cellsets[i].getCellValue(location, measure);
				}
			}
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#getCellValue(int, java.lang.String)
	 */
	@Override
	public Object getCellValue(int rowId, String measure) {
		// An out-of-range row id yields null, not an exception.
		if (rowId >= 0 && rowId < allLocations.size()) {
			return getCellValue(allLocations.read(rowId), measure);
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#getLocations()
	 */
	@Override
	public Set<ILocation> getLocations() {
		final Set<ILocation> locs = new LinkedHashSet<ILocation>();
		for (int i = 0; i < allLocations.size(); i++) {
			locs.add(allLocations.read(i));
		}
		return locs;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		for (int i = 0; i < cellsets.length; i++) {
			if (!cellsets[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * {@link ILocationProcedure} implementation that builds a mapping from locations to index in 
	 * the {@link CompositeCellSet#allLocations} dictionary 
	 * 
	 * 
	 */
	protected static class LocationIndexingProcedure implements ILocationProcedure {

		protected IBitmap bitmap;
		protected final IWritableDictionary<ILocation> allLocations;

		public LocationIndexingProcedure(IWritableDictionary<ILocation> allLocations) {
			this.allLocations = allLocations;
		}

		public void setBitmap(IBitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public boolean execute(ILocation location, int rowId) {
			// The lookup comes before map so that a location already owned by an earlier cell set
			// gets no bit here.
			final int pos = allLocations.getPosition(location);
			if (pos < 0) {
				bitmap.set(allLocations.map(location));
			}
			return true;
		}
	}

	/**
	 * 
	 * {@link IMatchProcedure} used to execute an {@link ICellProcedure} on all cell values
	 * of an underlying {@link ICellSet}.
	 * 
	 * 
	 */
	protected class BitmapCellProcedure implements IMatchProcedure {

		protected final String[] measures;
		protected final ICellProcedure cellProcedure;
		protected int cellSetIdx;

		protected boolean interrupted = false;

		public BitmapCellProcedure(String[] measures, ICellProcedure cellProcedure) {
			this.measures = measures;
			this.cellProcedure = cellProcedure;
		}

		public void setCellSetIndex(int cellSetIdx) {
			this.cellSetIdx = cellSetIdx; 
		}

		public boolean isInterrupted() {
			return interrupted;
		}

		@Override
		public boolean match(long row) {
			// The cast is exact because bits are dictionary positions, which are ints.
			final ILocation loc = allLocations.read((int) row);
			
			for (int j = 0; j < measures.length; j++) {
				final Object cellValue = cellsets[cellSetIdx].getCellValue(loc, measures[j]);

				// Null values are skipped. A false return marks the procedure interrupted so that
				// forEachCell skips the remaining bitmaps.
				if (cellValue != null && !cellProcedure.execute(loc, measures[j], cellValue)) {
					interrupted = true;
					return false;
				}
			}

			return true;
		}
	}
	
	@Override
	public ILocation getLocation(int rowId) {
		// Any position outside 0 to size-1 gives null.
		if ((rowId < 0) || rowId > allLocations.size()-1) {
			return null;
		}
		return (ILocation) allLocations.read(rowId);
	}
	
	@Override
	public int getRowId(ILocation location) {
		return allLocations.getPosition(location);
	}
	
	@Override
	public int getRowIdUpperBound() {
		return allLocations.size();
	}

	public int getLocationCount() {
		return allLocations.size();
	}

	/**
	 * The position must be valid. getLocation returns null otherwise, and this call then throws
	 * NullPointerException.
	 */
	public int getHierarchyCount(int position) {
		return getLocation(position).getHierarchyCount();
	}

	public int getLevelDepth(int position, int hierarchyIdx) {
		return getLocation(position).getLevelDepth(hierarchyIdx);
	}

	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return getLocation(position).getCoordinate(hierarchyIdx, levelIndex);
	}
}
