/*
 * Exposes exactly one location, at row id 0, whose values are read from row 0 of an aggregate
 * store. Lookups compare against that location or row id 0 and answer null or -1 otherwise. Cell
 * iterations read each requested measure through the store's column index for that name, and by
 * default cover all measures the store lists.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.ICellSetProcedure;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.Collections;
import java.util.Set;

/**
 * Special implementation of cell set that contains a single location on a single point.
 */
public class SingleLocationCellSet implements ICellSet {

    /** Default serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The location. */
    protected final ILocation location;

    /** The aggregates, as a SINGLE-POINTED chunked store. */
    protected final IAggregateStore aggregates;

    /**
     * Constructor.
     *
     * @param location The location.
     * @param aggregates The aggregates, as a SINGLE-POINTED store.
     */
    public SingleLocationCellSet(ILocation location, IAggregateStore aggregates) {
        super();

        this.location = location;
        this.aggregates = aggregates;
    }

    public int getLocationCount() {
        return 1;
    }

    public int getHierarchyCount(int position) {
        // Positions other than 0 are only checked by assertions; when assertions are disabled, the
        // position is ignored.
        assert position == 0;
        return location.getHierarchyCount();
    }

    public int getLevelDepth(int position, int hierarchyIndex) {
        assert position == 0;
        return location.getLevelDepth(hierarchyIndex);
    }

    public Object getCoordinate(int position, int hierarchyIndex, int levelIndex) {
        assert position == 0;
        return location.getCoordinate(hierarchyIndex, levelIndex);
    }

    @Override
    public void forEachLocation(ILocationProcedure procedure) {
        // The procedure's result is ignored, since there is no further location to stop before.
        procedure.execute(location, 0);
    }

    public void forEachLocation(IIndexProcedure procedure) {
        procedure.execute(0);
    }

    public void forEachCell(ICellProcedure procedure) {
        // Covers every measure the store lists.
        forEachCell(procedure, availableMeasures());
    }

    @Override
    public void forEachCell(ICellProcedure procedure, String ... selectedMeasures) {
        final ILocation loc = location;
        final IAggregateStore aggregates = this.aggregates;
        final int numMeasures = selectedMeasures.length;
        for (int m = 0; m < numMeasures; m++) {
            final String measure = selectedMeasures[m];
            // Measures follow the order of selectedMeasures, and null values are still passed on;
            // a false from the procedure skips the rest.
            if (!procedure.execute(loc, measure, aggregates.read(0, aggregates.getMeasureColumnIndex(measure)))) {
                return;
            }
        }
    }

    public void forEachLocation(ICellSetProcedure procedure, String ... selectedMeasures) {
        final ILocation loc = location;
        final IAggregateStore aggregates = this.aggregates;
        final int numMeasures = selectedMeasures.length;
        final Object[] cellValues = new Object[numMeasures];
        for (int m = 0; m < numMeasures; m++) {
            final String measure = selectedMeasures[m];
            cellValues[m] = aggregates.read(0, aggregates.getMeasureColumnIndex(measure));
        }

        // Check if this cell is empty
        for (int m = 0; m < numMeasures; m++) {
            if (cellValues[m] != null) {
                procedure.execute(loc, 0, cellValues);
                break;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // Stays false even when every stored value is null.
        return false; // The single location is always present
    }

    @Override
    public Set<ILocation> getLocations() {
        return Collections.singleton(location);
    }

    @Override
    public Object getCellValue(ILocation location, String measure) {
        final IAggregateStore store = aggregates;
        // Compared through the held location's equals, so a null or different location gives null.
        return this.location.equals(location) ? store.read(0, store.getMeasureColumnIndex(measure)) : null;
    }

    @Override
    public Object getCellValue(int rowId, String measure) {
        return rowId == 0 ? aggregates.read(0, aggregates.getMeasureColumnIndex(measure)) : null;
    }

    @Override
    public ILocation getLocation(int rowId) {
        return rowId == 0 ? location : null;
    }

    @Override
    public int getRowId(ILocation location) {
        return this.location.equals(location) ? 0 : -1;
    }

    @Override
    public int getRowIdUpperBound() {
        // Only row id 0 is valid, so 1 bounds every row id.
        return 1;
    }

    @Override
    public String[] availableMeasures() {
        // Builds a new array from the store's measure names on each call.
        return aggregates.getAvailableMeasures().toArray(new String[0]);
    }

}
