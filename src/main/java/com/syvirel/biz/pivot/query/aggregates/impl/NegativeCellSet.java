package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.LocationUtil.RangeLocationExpander;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Decorator to return only cell with null value in a positive cellSet.
 * <p>
 * This class is not thread safe nor synchronized.
 *
 */
public class NegativeCellSet implements ICellSet {

	private static final long serialVersionUID = 5929496999863938245L;

	/** the positive CellSet */
	protected final ICellSet positiveCellSet;

	/** the listed points candidate */
	protected final Map<String, Set<ILocation>> removedPointCandidates;

	/**
	 * Constructor from the corner points with missing impacted aggregates and a positive CellSet
	 * @param removedLocationCandidates
	 * @param positiveCellSet
	 */
	public NegativeCellSet(final Map<String, Set<ILocation>> removedLocationCandidates, ICellSet positiveCellSet) {
		// The map is keyed by measure name. Its sets may mix point and range locations and are
		// read without being copied.
		this.removedPointCandidates = removedLocationCandidates;
		this.positiveCellSet = positiveCellSet;
	}

	@Override
	public String[] availableMeasures() {
		return positiveCellSet.availableMeasures();
	}

	public void forEachCell(ICellProcedure procedure) {
		forEachCell(procedure,positiveCellSet.availableMeasures());
	}

	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {

		// Iterate over the removed location candidates for specific measures
		for (final String measure : selectedMeasures) {
			// Measures absent from the map contribute nothing.
			final Set<ILocation> candidates = removedPointCandidates.get(measure);
			if (candidates != null && !candidates.isEmpty()) {
				final Iterator<ILocation> iterCandidate = candidates.iterator();

				// For each removed point base cell (i.e. corner point for
				// expended ranges)
				while (iterCandidate.hasNext()) {
					final ILocation location = iterCandidate.next();
					// A range candidate is expanded into points, and each point is tested against
					// the positive cell set separately.
					if(location.isRange()){
						final RangeLocationExpander expander = handleRangeLocation(location);

						// Iterate over all expanded location from a range location
						while(expander.hasNext()){
							// the candidate subLoc should not be in the cellset
							final ILocation expandedSubLoc = expander.next();
							final int rowId = positiveCellSet.getRowId(expandedSubLoc);
							// A point counts as missing when it has no row (-1) or when its value
							// is null, and it is then reported with a null value.
							if(rowId == -1 || positiveCellSet.getCellValue(rowId, measure) == null){
								// We apply the procedure on the candidate with null value
								if (!procedure.execute(expandedSubLoc, measure, null) ) {
									// A false return from the procedure stops the whole iteration
									// over all measures.
									return;
								}
							}
						}
					}else{
						// We assume that the provided default cellset
						// supports wildcard
						// Without the wildcard support this implementation may be wrong for
						// specified impacts aggregates if the positive cellSet is not able to handle wildcards. 
						final int rowId = positiveCellSet.getRowId(location);
						// Short-circuiting means the procedure runs only for missing cells, and a
						// false return stops iteration.
						if((rowId == -1 || positiveCellSet.getCellValue(rowId, measure) == null)
								&&!procedure.execute(location, measure, null) ) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		// Shared across measures, so each location is reported at most once even when it is
		// missing for several measures.
		final Set<ILocation> locations = new LocationSet();
		final String[] availableMeasures =availableMeasures();
		for (final String measure : availableMeasures) {
			final Set<ILocation> candidates = removedPointCandidates.get(measure);
			if (candidates != null && !candidates.isEmpty()) {
				final Iterator<ILocation> iterCandidate = candidates.iterator();
				while (iterCandidate.hasNext()) {
					final ILocation location = iterCandidate.next();
					if(location.isRange()){
						final RangeLocationExpander expander = handleRangeLocation(location);
						while(expander.hasNext()){
							final ILocation expandedSubLoc = expander.next();
							if(!locations.contains(expandedSubLoc)){
								// the candidate subLoc should not be in the cellset
								final int rowId = positiveCellSet.getRowId(expandedSubLoc);
								if(rowId == -1 || positiveCellSet.getCellValue(rowId, measure) == null){
									// The row id passed on may be -1 when the positive cell set
									// has no row for the location.
									if (!procedure.execute(expandedSubLoc, rowId) ) {
										return;
									}
									// Recorded only after being reported, so a location that is
									// present for one measure can still be reported for another.
									locations.add(expandedSubLoc);
								}
							}
						}
					}else{
						// default cellset supports wildcard
						// we assume that the default cellset behavior is the same
						if(!locations.contains(location)){
							final int rowId = positiveCellSet.getRowId(location);
							if(rowId == -1 || positiveCellSet.getCellValue(rowId, measure) == null){
								if (!procedure.execute(location, rowId) ) {
									return;
								}
								locations.add(location);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public Set<ILocation> getLocations() {

		final Set<ILocation> locations = new LocationSet();

		final String[] availableMeasures =availableMeasures();

		for (final String measure : availableMeasures) {
			final Set<ILocation> candidates = removedPointCandidates.get(measure);
			if (candidates != null && !candidates.isEmpty()) {
				final Iterator<ILocation> iterCandidate = candidates.iterator();
				while (iterCandidate.hasNext()) {
					final ILocation location = iterCandidate.next();
					if(location.isRange()){
						final RangeLocationExpander expander = handleRangeLocation(location);
						while(expander.hasNext()){
							final ILocation expandedSubLoc = expander.next();
							if(!locations.contains(expandedSubLoc)){
								// the candidate subLoc should not be in the cellset
								final int rowId = positiveCellSet.getRowId(expandedSubLoc);
								if(rowId == -1 || positiveCellSet.getCellValue(rowId, measure) == null){
									locations.add(expandedSubLoc);
								}
							}
						}
					}else{
						// default cellset supports wildcard
						// we assume that the default cellset behavior is the same
						if(!locations.contains(location)){
							final int rowId = positiveCellSet.getRowId(location);
							if(rowId == -1 || positiveCellSet.getCellValue(rowId, measure) == null){
								locations.add(location);
							}
						}
					}
				}
			}
		}
		return locations;
	}

	@Override
	public boolean isEmpty() {
		// Return true if there is no cell
		final boolean[] isEmpty = { true };
		// Stops at the first reported location instead of enumerating them all.
		forEachLocation(new ILocationProcedure() {

			@Override
			public boolean execute(ILocation location, int rowId) {
				isEmpty[0] = false;
				return false;
			}
		});

		return isEmpty[0];
	}

	@Override
	public Object getCellValue(ILocation location, String measure) {
		// Every cell of this set is null by construction.
		return null;
	}

	@Override
	public Object getCellValue(int rowId, String measure) {
		return null;
	}

	@Override
	public String toString() {
		// Print all the cells in a string
		final StringBuilder sb = new StringBuilder();
		final String[] availableMeasures = availableMeasures();
		forEachLocation(new ILocationProcedure() {
			@Override
			public boolean execute(ILocation location, int rowId) {
				sb.append(location+ " ");
				for (int i = 0; i < availableMeasures.length; i++) {
					final String selectedMeasure = availableMeasures[i];

					if(positiveCellSet.getCellValue(rowId, selectedMeasure) == null){
						sb.append(selectedMeasure+" = null , ");
					}
				}
				sb.append("\n");
				return true;
			}
		});
		return sb.toString();
	}

	/**
	 * Handle the visible corner point candidates
	 * 
	 * @param rangeLocation
	 */
	protected RangeLocationExpander handleRangeLocation(ILocation rangeLocation) {
		// Wildcard ranges are rejected, and only concrete ranges are expanded into points.
		if (LocationUtil.hasWildcard(rangeLocation)) {
			// The candidate location should not be wildcard
			throw new QuartetRuntimeException("activepivot-queries", "EXC_NEGATIVE_CELLSET_INVALID_REMOVED_POINT_CANDIDATE", new Object[]{rangeLocation.toString()});
		} else {
			
			return new RangeLocationExpander(rangeLocation);
		}
	}

	public void forEachLocation(IIndexProcedure procedure) {
		throw new UnsupportedOperationException();
	}

	public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {
		throw new UnsupportedOperationException();

	}

	/**
	 * This set has no rows of its own, so row-based access is unsupported and locations must be
	 * reached through forEachCell, forEachLocation or getLocations.
	 */
	@Override
	public int getRowId(ILocation location) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRowIdUpperBound() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ILocation getLocation(int rowId) {
		throw new UnsupportedOperationException();
	}

	public int getLocationCount() {
		throw new UnsupportedOperationException();
	}

	public int getHierarchyCount(int position) {
		throw new UnsupportedOperationException();
	}

	public int getLevelDepth(int position, int hierarchyIdx) {
		throw new UnsupportedOperationException();
	}

	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		throw new UnsupportedOperationException();
	}

}
