package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.column.IColumn;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;
import com.syvirel.biz.pivot.impl.LocationDictionary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a basic implementation of {@link ICellSet} interface.
 * It maintains a dictionary of {@link ILocation} and an {@link IAggregateStore} of aggregates
 * that share the same positions.<br>
 * This implementation provides methods to
 * read the location members and measure values either by position or by iteration.<br>
 * The implementation has different way to get the location members or measure
 * values without instantiating an {@link ILocation} object.
 */
public abstract class AbstractCellSet implements ICellSet {

	private static final long serialVersionUID = -627927274377912105L;

	/** The locations of all cells */
	protected final IWritableDictionary<ILocation> locations;
	
	/** The aggregates for all cell locations */
	protected IAggregateStore aggregates;
	
	/** Auxiliary aggregate columns, by measure name */
	protected final Map<String, IColumn<?>> auxiliaryAggregates;

	/**
	 * Constructs an empty {@link AbstractCellSet} with an empty dictionary of locations and
	 * no aggregate store.
	 */
	public AbstractCellSet() {
		// The aggregate store is null here. It must be set before availableMeasures or a store
		// lookup in readAggregate runs.
		this(null);
	}

	/**
	 * Constructs an empty {@link AbstractCellSet} with an empty dictionary of locations and
	 * the given aggregates.
	 * 
	 * @param aggregates the measures aggregates
	 */
	public AbstractCellSet(IAggregateStore aggregates) {
		this(new LocationDictionary(), aggregates);
	}

	/**
	 * Constructs an {@link AbstractCellSet} with the specified locations and measures.
	 * <br>The locations and the aggregates should use the
	 * same positions so that we can retrieve an {@link ILocation} and its aggregates.
	 * 
	 * @param locations the dictionary of {@link ILocation}
	 * @param aggregates the measures aggregates
	 */
	public AbstractCellSet(IWritableDictionary<ILocation> locations, IAggregateStore aggregates) {
		this.locations = locations;
		this.aggregates = aggregates;
		// This is called from the constructor, so an override runs before subclass fields are
		// initialised.
		this.auxiliaryAggregates = createAuxiliaryStore();
	}
	
	protected Map<String,IColumn<?>> createAuxiliaryStore() {
		return new HashMap<>();
	}

	public void forEachCell(ICellProcedure procedure) {
		forEachCell(procedure, availableMeasures());
	}
	
    /*
     * (non-Javadoc)
     * @see com.syvirel.biz.pivot.cellset.ICellSet#forEachLocation(com.syvirel.biz.pivot.cube.provider.ILocationProcedure)
     */
    @Override
	public void forEachLocation(ILocationProcedure procedure) {
        // The size is read once, so locations added during the loop are not visited.
        final int nbLocations = locations.size();
        for (int i = 0; i < nbLocations; i++) {
            if (!procedure.execute((ILocation) locations.read(i), i)) {
                return;
            }
        }
    }

    /**
     * Iterates over the positions of all locations until the procedure returns false.
     */
	public void forEachLocation(IIndexProcedure procedure) {
        for (int i = 0, len = this.locations.size(); i < len; i++) {
            if (!procedure.execute(i)) {
                return;
            }
        }
    }

	/**
	 * Iterates over the locations having at least one non null value among the selected measures
	 * (all available measures if none is selected).
	 */
	public void forEachLocation(ICellSetProcedure procedure, String ... measureSelection) {
		// A null or empty selection means all available measures.
		if(measureSelection == null || measureSelection.length == 0){
			// retrieve all measures
			measureSelection = availableMeasures();
		}

		final int nbLocations = locations.size();
		// The same array is passed on every call, so a procedure that keeps values must copy them.
		final Object[] buffer = new Object[measureSelection.length];
		for (int aggregateId = 0; aggregateId < nbLocations; aggregateId++) {
			// retrieve the value of the cell by default. 
			for (int m=0; m < measureSelection.length; m++){
				// Extract MeasureName
				final String measure = measureSelection[m];
				// Read the measure value at the current position
				buffer[m] = readAggregate(aggregateId, measure);
			}
			// The procedure runs at most once per location, and only if at least one selected
			// value is non-null. The break stops a second call.
			for(int m=0; m < measureSelection.length; m++){
				if(buffer[m]!=null){
					if(!procedure.execute((ILocation) locations.read(aggregateId), aggregateId, buffer)){
						return;
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns the underlying {@link IAggregateStore}.
	 * 
	 * @return the underlying {@link IAggregateStore}
	 */
	public IAggregateStore getAggregates() {
		return aggregates;
	}

	/**
	 * Reads the value of a measure at the given position, from the auxiliary aggregates first
	 * and then from the aggregate store.
	 * 
	 * @param position the position of the location
	 * @param selectedMeasure the measure name
	 * @return the value, or null if there is none
	 */
	protected Object readAggregate(final int position, final String selectedMeasure) {
		// A negative position (not found) gives null.
		if(position < 0){
			return null;
		}
		Object result = null;
		// Auxiliary columns must also implement IArray.
		IArray selectedValues = (IArray) auxiliaryAggregates.get(selectedMeasure);
		if(selectedValues != null) {
			result = selectedValues.read(position);
		}
		// An auxiliary value takes precedence. The store is only read when the auxiliary column is
		// missing or holds null there.
		if(result == null) {
			// read from the aggregatestore
			IAggregateStore aggregates = this.aggregates;
			final int selectedColumnIdx = aggregates.getMeasureColumnIndex(selectedMeasure);
			// The result is null for an unknown measure (-1), a position beyond the store
			// capacity, or a row with a zero count.
			if (selectedColumnIdx != -1 && position < aggregates.capacity() && aggregates.count(position) > 0L) {
				return aggregates.read(position, selectedColumnIdx);
			}
		}
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.syvirel.biz.pivot.cellset.ICellSet#availableMeasures()
	 */
	@Override
	public String[] availableMeasures() {
		// A set removes measures present in both sources. The order of the returned array is
		// unspecified.
		Set<String> availableMeasures = new HashSet<>(this.aggregates.getAvailableMeasures());
		for (String measureName : auxiliaryAggregates.keySet()) {
			availableMeasures.add(measureName);
		}
		return availableMeasures.toArray(new String[availableMeasures.size()]);
	}

	@Override
	public int getRowIdUpperBound() {
		return locations.size();
	}

	/**
	 * @return the number of {@link ILocation} stored
	 */
	public int getLocationCount() {
		return locations.size();
	}

	/**
	 * @see com.syvirel.biz.pivot.ILocation#getHierarchyCount()
	 */
	public int getHierarchyCount(int position) {
		return ((ILocation) locations.read(position)).getHierarchyCount();
	}

	/**
	 * @see com.syvirel.biz.pivot.ILocation#getLevelDepth(int)
	 */
	public int getLevelDepth(int position, int hierarchyIndex) {
		return ((ILocation) locations.read(position)).getLevelDepth(hierarchyIndex);
	}

	/**
	 * @see com.syvirel.biz.pivot.ILocation#getCoordinate(int, int)
	 */
	public Object getCoordinate(int position, int hierarchyIndex, int levelIndex) {
		return ((ILocation) locations.read(position)).getCoordinate(hierarchyIndex, levelIndex);
	}

}
