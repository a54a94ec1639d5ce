package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.Bitmap;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A partial {@link ICellSet} is a filtered view into another {@link ICellSet} that uses a {@link IBitmap} as the source of record ids and a
 * projection on a subset of the measures.
 *
 */
public class PartialCellSet implements ICellSet {
	
	/** Serial Version UID */
	private static final long serialVersionUID = -6109876052282209196L;
	
	/** Underlying cell set */
	protected final ICellSet parent;
	/** Reference to the filtered records from the parent */
	protected IBitmap scopesFilter;
	/** Set of Selected Measures */
	protected final Set<String> selectedMeasures;

	/**
	 * Attach a Measure filter to an already scoped {@link ICellSet}
	 * 
	 * @param scopedCellSet Parent cell set
	 * @param scopes Subset of scopes to take into account
	 * @param selectedMeasures Selected measures to take into account, all of the parent's measures if null
	 */
	PartialCellSet(final ScopedCellSet scopedCellSet, final Collection<ILocation> scopes, Collection<String> selectedMeasures) {
		this.parent = scopedCellSet;

		// Building unique bitmap
		this.scopesFilter = new Bitmap();
		// The filter is the union of the bitmaps of every requested scope. Locations with no scope
		// in the parent add nothing.
		for (ILocation scopesLocation : scopes) {
			ScopedCellSet.IScope scopeFilter = scopedCellSet.scopes.get(scopesLocation);
			if(scopeFilter != null) {
				// Synchronize on the underlying scope while reading it
				synchronized (scopeFilter) {
					scopeFilter.contributeTo(this.scopesFilter);
				}
			}
		}

		// A null selection means every measure of the parent. The copy into a set drops duplicates
		// and loses order, so availableMeasures returns hash order.
		if (selectedMeasures == null) {
			selectedMeasures = Arrays.asList(scopedCellSet.availableMeasures()); 
		}
		this.selectedMeasures = new HashSet<String>(selectedMeasures);
	}
	
	/**
	 * Partial cell set implementation that contains all of the values that are contained both in the parent and in the record ids bitmap.
	 *
	 * @param parent The underlying cell set to take into account
	 * @param scope The bitmap used to filter the cell set
	 * @param measures The selected measures to take into account in the view (the measures have to exist in the parent)
	 */
	public PartialCellSet(ICellSet parent, IBitmap scope, Collection<String> measures) {
		this.parent = parent;
		this.scopesFilter = scope;
		// Measures must not be null, because the set copy would throw on it.
		this.selectedMeasures = new HashSet<String>(measures);
	}
	
	
	public void forEachCell(ICellProcedure procedure) {
		forEachCell(procedure, this.availableMeasures());
	}

	@Override
	public void forEachCell(final ICellProcedure procedure, final String... selectedMeasures) {
		// Only measures both requested and selected are visited. If none remain, the bitmap is
		// never walked.
		List<String> filteredMeasuresList = new ArrayList<>();
		for(final String selectedMeasure : selectedMeasures) {
			if (this.selectedMeasures.contains(selectedMeasure)) {
				filteredMeasuresList.add(selectedMeasure);
			}
		}
		if(filteredMeasuresList.isEmpty()) {
			return;
		}

		final String[] filteredMeasures = filteredMeasuresList.toArray(new String[filteredMeasuresList.size()]);

		this.scopesFilter.forEachBit(new IMatchProcedure() {
			/** {@inheritDoc} */
			@Override
			public boolean match(final long row) {
				final int aggregateId = (int) row;
				final ILocation location = PartialCellSet.this.parent.getLocation(aggregateId);
				for(int m = 0; m < filteredMeasures.length; m++) {
					final String measure = filteredMeasures[m];
					final Object selectedValue = PartialCellSet.this.parent.getCellValue(aggregateId, measure);
					// Null values are skipped, and a false from the procedure stops the bitmap
					// walk.
					if(selectedValue != null && !procedure.execute(location, measure, selectedValue)) { return false; }
				}
				return true;
			}	
		});
	}	

	/**
	 * Routed through the buffered walk, so rows whose selected values are all null are not visited
	 * even though their bit is set.
	 */
	public void forEachLocation(IIndexProcedure procedure) {
		final String[] selectedMeasures = availableMeasures();
		forEachLocation(new ICellSetProcedure() {
			@Override
			public boolean execute(final ILocation location, final int aggregateId, Object[] cellValues) {
				return procedure.execute(aggregateId);
			}
		}, selectedMeasures);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		final String[] selectedMeasures = availableMeasures();
		forEachLocation(new ICellSetProcedure() {
			@Override
			public boolean execute(final ILocation location, final int aggregateId, Object[] cellValues) {
				return procedure.execute(location, aggregateId);
			}
		}, selectedMeasures);
	}

	public void forEachLocation(final ICellSetProcedure procedure, final String... measureSelection) {
		final String[] selectedMeasures;
		// A null or empty selection falls back to all selected measures. The values here are read
		// from the parent directly, so a given measure is not checked against the selected set.
		if (measureSelection != null && measureSelection.length != 0) {
			selectedMeasures = measureSelection;
		} else {
			selectedMeasures = availableMeasures();
		}
		// Row ids are buffered in blocks of 64. On each flush the values are read one measure at a
		// time across the block, then the procedure is called once per row.
		IMatchProcedure sub = new IMatchProcedure() {

			/** Size of the block collected */
			final static int BLOCK_SIZE = 64;
			/** Cache of the aggregate ids collected */
			int[] rows = new int[BLOCK_SIZE]; 	        	
			/** Cache of the aggregate values collected, 2d matrix rows/measures */
			Object[][] aggregates = new Object[BLOCK_SIZE][];
			/** Position of of the next element to add in the array */
			int position = 0;

			@Override
			public boolean match(long aggregateId) {
				// Integer.MIN_VALUE marks the end of the iteration
				if(aggregateId == Integer.MIN_VALUE) { return flush(); }
				// When the block is full, it is flushed and the same id is retried into the now
				// empty buffer. A false from the procedure ends the bitmap walk.
				if(this.position>=this.rows.length) {
					if(!flush()) { return false; }
					return match(aggregateId);
				}
				this.rows[this.position] = (int) aggregateId;
				// Value arrays are created once per slot and reused across blocks.
				if(this.aggregates[this.position] == null) {
					this.aggregates[this.position] = new Object[selectedMeasures.length];
				}
				this.position++;
				return true;
			}

			/**
			 * Flush the aggregates collected by calling the procedure.
			 * 
			 * @return The result of the procedure if the aggregates were flushed, true otherwise
			 */
			public boolean flush() {
				// Position is reset before the procedure runs, so an early false still leaves an
				// empty buffer.
				final int position = this.position;
				this.position = 0;

				// Not an empty buffer
				if(position > 0) {

					for(int m = 0; m < selectedMeasures.length; m++) {
						for(int i = 0; i < position; ++i) {
							final String measure = selectedMeasures[m];
							aggregates[i][m] = parent.getCellValue(rows[i], measure);
						}
					}

					// A row reaches the procedure only if at least one of its values is non-null,
					// and the break passes it once. The same aggregates[i] array is refilled on
					// later flushes, so the procedure must not keep it.
					for(int i = 0; i < position; ++i) {		
						for(int m = 0; m < selectedMeasures.length; m++) {
							if(this.aggregates[i][m] != null) {
								if(!procedure.execute(parent.getLocation(rows[i]), rows[i], aggregates[i])) { return false; }
								break;
							}
						}
					}
				}
				return true;
			}
		};
		this.scopesFilter.forEachBit(sub);
		// The sentinel flushes the last, partly filled block. Without it, up to 63 rows would
		// never be visited.
		sub.match(Integer.MIN_VALUE);
	}	

	@Override
	public Set<ILocation> getLocations() {
		final Set<ILocation> locations = new HashSet<ILocation>();
		forEachLocation(new ILocationProcedure() {
			@Override
			public boolean execute(ILocation location, int rowId) {
				locations.add(location);
				return true;
			}
		});
		return locations;
	}

	@Override
	public Object getCellValue(final ILocation location, final String measure) {
		final int aggregateId = this.parent.getRowId(location);
		if(aggregateId < 0) { return null; }
		return getCellValue(aggregateId, measure);
	}

	@Override
	public Object getCellValue(final int aggregateId, final String measure) {
		// Check if the measure is in the list
		if(!selectedMeasures.contains(measure)) {
			return null;
		}
		//  Retrieving the value and checking if the measure is in the scope
		if(!this.scopesFilter.get(aggregateId)) {
			return null;
		}
		return this.parent.getCellValue(aggregateId, measure);
	}

	@Override
	public String[] availableMeasures() {
		return this.selectedMeasures.toArray(new String[this.selectedMeasures.size()]);
	}

	@Override
	public boolean isEmpty() {
		// Stops at the first non-null value in scope. A filter whose bits all hold null values
		// still counts as empty.
		final AtomicBoolean mutableBoolean = new AtomicBoolean(true);
		forEachCell(new ICellProcedure() {
			@Override
			public boolean execute(ILocation location, String measure, Object value) {
				mutableBoolean.set(false);
				return false;
			}
		});
		return mutableBoolean.get();
	}

	@Override
	public ILocation getLocation(int rowId) {
		if (!this.scopesFilter.get(rowId)) {
			return null;
		}
		return this.parent.getLocation(rowId);
	}

	@Override
	public int getRowId(ILocation location) {
		final int rowId = this.parent.getRowId(location);
		// -1 from the parent or a row outside the filter both give -1.
		if (rowId == -1 || !this.scopesFilter.get(rowId)) {
			return -1;
		}
		return rowId;
	}

	@Override
	public int getRowIdUpperBound() {
		// Taken from the parent and not narrowed by the filter.
		return this.parent.getRowIdUpperBound();
	}
	
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final String[] availableMeasures = availableMeasures();
		// Lists every row in the filter, including those whose values are all null.
		this.scopesFilter.forEachBit(new IMatchProcedure() {
			@Override
			public boolean match(long aggregateId) {
				ILocation loc = parent.getLocation((int)aggregateId);
				sb.append(loc + " ");
				for(int i = 0; i < availableMeasures.length; i++) {
					String selectedMeasure = availableMeasures[i];
					Object selectedValue = parent.getCellValue((int)aggregateId, selectedMeasure);
					sb.append(selectedMeasure + " = " + selectedValue + " , ");
				}
				sb.append("\n");
				return true;
			}
		});
		return sb.toString();
	}

	/**
	 * @return the parent
	 */
	public ICellSet getParent() {
		return parent;
	}
	
    /**
     * Counts only rows with at least one non-null selected value, which can be fewer than the bits
     * set in the filter.
     */
    public int getLocationCount() {
      final AtomicInteger count = new AtomicInteger();
      forEachLocation(new IIndexProcedure() {
         @Override
         public boolean execute(int index) {
            count.incrementAndGet();
            return true;
         }
      });
      return count.get();
    }
	
	  /**
	   * Position must be in the filter, because getLocation gives null otherwise and the call
	   * below then throws a NullPointerException. The same holds for the two methods below.
	   */
	  public int getHierarchyCount(final int position) {
		    return getLocation(position).getHierarchyCount();
	  }

	  public int getLevelDepth(final int position, final int hierarchyIdx) {
		 return getLocation(position).getLevelDepth(hierarchyIdx);
	  }

	  public Object getCoordinate(final int position, final int hierarchyIdx, final int levelIndex) {
	    return getLocation(position).getCoordinate(hierarchyIdx, levelIndex);
	  }

}
