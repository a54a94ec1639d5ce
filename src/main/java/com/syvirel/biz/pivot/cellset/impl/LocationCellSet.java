package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.HashSet;
import java.util.Set;

/**
 * Primitive implementation of a cell set.
 * 
 * The two primitive data structure are an {@link IWritableDictionary} to store the points of the
 * cell set and a {@link IAggregateStore} that stores the aggregated values.
 * 
 * 
 */
public class LocationCellSet extends AbstractCellSet {

	/** Serial Version UID */
	private static final long serialVersionUID = 1332091014950206173L;

	/**
	 * Basic Constructor
	 * 
	 * @param aggregateStore Store to read the values from
	 */
	public LocationCellSet(IAggregateStore aggregateStore) {
		super(aggregateStore);
	}

	/**
	 * Constructor providing a valid dictionary.
	 * 
	 * @param locationDictionary Dictionary used to resolve all of the coordinates for a given aggregate id
	 * @param aggregateStore Store to read the values from
	 */
	public LocationCellSet(IWritableDictionary<ILocation> locationDictionary, IAggregateStore aggregateStore) {
		super(locationDictionary, aggregateStore);
	}

	@Override
	public void forEachCell(ICellProcedure procedure, String... measureSelection) {
		// Visits aggregate ids from 0 to size - 1 in dictionary order. Null values are skipped,
		// and a procedure returning false stops the whole walk, not just the current location.
		final int size = this.locations.size();
        
		for(int aggregateId = 0; aggregateId < size; ++aggregateId) {
			final ILocation location = this.locations.read(aggregateId);
			for (int c = 0; c < measureSelection.length; c++) {
				final String selectedMeasure = measureSelection[c];
				final Object selectedValue = this.readAggregate(aggregateId, selectedMeasure);
				if(selectedValue != null && !procedure.execute(location, selectedMeasure, selectedValue)) { return; }
			}
		}
	}

	/**
	 * Unlike the overload above, null values are passed to the procedure here, and every available
	 * measure is visited. An unknown location has a negative position, so nothing is visited.
	 */
	public void forEachCell(final ICellProcedure procedure, final ILocation location) {
		final int rowId = this.locations.getPosition(location);
		if(rowId>=0) {
			final String[] availMeasures = this.availableMeasures();
			for(int i = 0; i< availMeasures.length; i++) {
				final String availMeasure = availMeasures[i];
				if(!procedure.execute(location, availMeasure, this.readAggregate(rowId, availMeasure))) { return; }
			}
		}
	}

	@Override
	public Object getCellValue(final ILocation location, final String measure) {
		final int aggregateId = this.locations.getPosition(location);
		// A negative position means the location is not in the dictionary, so null is returned
		// without reading the store.
		return aggregateId<0?null:this.readAggregate(aggregateId, measure);
	}
	
	@Override
	public Object getCellValue(final int rowId, final String measure) {
		return rowId<0?null:this.readAggregate(rowId, measure);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		final int size = this.locations.size();
		for(int aggregateId = 0; aggregateId < size; ++aggregateId) {
			if(!procedure.execute(aggregateId)) { return; }
		}
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		final int size = this.locations.size();
		for(int aggregateId = 0; aggregateId < size; ++aggregateId) {
			final ILocation location = this.locations.read(aggregateId);
			if(!procedure.execute(location, aggregateId)) { return; }
	    }
	}

	@Override
	public Set<ILocation> getLocations() {
		final Set<ILocation> results = new HashSet<ILocation>(this.locations.size());
		final int size = this.locations.size();
		for(int aggregateId = 0; aggregateId < size; ++aggregateId) {
			results.add(this.locations.read(aggregateId)); 
	    }
	    return results;
	}

	@Override
	public boolean isEmpty() {
		// A null dictionary counts as empty here.
		return null == this.locations || this.locations.size() == 0;
	}

	@Override
	public ILocation getLocation(final int rowId) {
		// Negative row ids give null instead of being passed to the dictionary.
		if (rowId < 0) {
			return null;
		}
		return this.locations.read(rowId);
	}

	@Override
	public int getRowId(final ILocation location) {
		// Gives the dictionary position, which is negative for unknown locations, as the null
		// checks above rely on.
		return this.locations.getPosition(location);
	}
	
}
