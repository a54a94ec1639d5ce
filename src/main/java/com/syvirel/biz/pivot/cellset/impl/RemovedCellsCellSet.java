package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import gnu.trove.map.hash.THashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class keeps track of cells (location and measures) that are marked as removed
 * from a query result. The cells of this cell set carry no value.
 */
public class RemovedCellsCellSet extends AbstractCellSet implements ICellSet {

    /** Serial Version UID */
    private static final long serialVersionUID = -1118257020465528042L;

    /** Map associating each available measure to a bitmap corresponding to the cells affected by this measure */
    protected final THashMap<String, IBitmap> measures;

    /**
     * Constructor
     */
    public RemovedCellsCellSet() {
        // Locations get their row ids from this dictionary; the affected measures are kept
        // separately, one bitmap per measure.
        super(new Dictionary<ILocation>(), null);
        measures = new THashMap<String, IBitmap>();
    }

    @Override
    public String[] availableMeasures() {
        return measures.keySet().toArray(new String[0]);
    }

    /**
     * Register a cell (location and measures) to mark it as "removed" from the underlying
     * data query result
     *
     * @param location
     * @param measures
     */
    public void addRemovedCell(ILocation location, String... measures) {
        // A location given without measures is not mapped, so it never shows up in isEmpty,
        // getLocations or the location iterations.
        if(measures == null || measures.length == 0) {
            return;
        }

        // Map the location
        int position = this.locations.map(location);

        // Storing the affected measures : if this is the first time that the measure is affected,
        // an empty bitmap is inserted into the related column. Then, we fill the bitmap at the
        // ordinal of the location
        for(int i = 0; i < measures.length; i++) {
            // A measure seen for the first time gets an empty bitmap, so the map only ever holds
            // measures that have at least one cell.
            IBitmap bitmap = this.measures.get(measures[i]);

            if(bitmap == null) {
                bitmap = new Bitmap();
                this.measures.put(measures[i], bitmap);
            }

            // Adding the same location and measure again sets the same bit, so a duplicate still
            // yields one cell.
            bitmap.set(position);
        }
    }

    /**
     * Cells are visited measure by measure, then in bitmap order, so a location removed for
     * several measures is reported once per measure. The value passed is always null.
     */
    @Override
    public void forEachCell(final ICellProcedure procedure) {

        // Local variable to stop the iteration
        final boolean[] stop = new boolean[] { false };

        // Iterating measures
        for(Map.Entry<String, IBitmap> measureEntry : measures.entrySet()) {
            final String measure = measureEntry.getKey();

            // Iterating located positions
            measureEntry.getValue().forEachBit(new IMatchProcedure() {
                @Override
                public boolean match(long row) {
                    // Iterating on the cell coordinates and the measures to find
                    // the corresponding cells
                    if(procedure.execute(locations.read((int)row), measure, null)) {
                        return true;
                    }

                    // Stopping the iteration
                    stop[0] = true;
                    // Returning false only ends this bitmap's scan; the flag makes the outer loop
                    // stop as well, so one false from the procedure ends the whole iteration.
                    return false;
                }
            });

            if(stop[0]) {
                break;
            }
        }

    }

    /**
     * A null selection visits nothing, and selected measures that were never registered are
     * skipped. A measure listed twice is visited twice.
     */
    @Override
    public void forEachCell(final ICellProcedure procedure, String ... selectedMeasures) {

        if ( null == selectedMeasures ) {
            return;
        }

        // Local variable to stop the iteration
        final boolean[] stop = new boolean[] { false };

        // Iterating measures
        for(String selectedMeasure : selectedMeasures) {
            final String measure = selectedMeasure;
            if ( measures.containsKey(measure)) {
                measures.get(measure).forEachBit(new IMatchProcedure() {
                    @Override
                    public boolean match(long row) {
                        // Iterating on the cell coordinates and the measures to find
                        // the corresponding cells
                        if(procedure.execute(locations.read((int)row), measure, null)) {
                            return true;
                        }

                        // Stopping the iteration
                        stop[0] = true;
                        return false;
                    }
                });
            }

            // Stopping the iteration
            if(stop[0]) {
                break;
            }
        }

    }

    @Override
    public void forEachLocation(IIndexProcedure procedure) {
        // Every mapped row id from 0 to size-1 has at least one removed measure, because locations
        // are only mapped when measures are given.
        for(int i = 0; i < locations.size(); i++) {
            if(!procedure.execute(i)) {
                return;
            }
        }
    }

    @Override
    public void forEachLocation(ILocationProcedure procedure) {
        for(int i = 0; i < locations.size(); i++) {
            if(!procedure.execute(locations.read(i), i)) {
                return;
            }
        }
    }

    /**
     * Removed cells carry no value, so this is null even for a registered location.
     */
    @Override
    public Object getCellValue(ILocation location, String measure) {
        return null;
    }

    @Override
    public Object getCellValue(int rowId, String measure) {
        return null;
    }

    @Override
    public Set<ILocation> getLocations() {
        // A new set is built on each call, so changing it does not affect this cell set.
        Set<ILocation> locs = new HashSet<ILocation>();
        for(int i = 0; i < this.locations.size(); i++) {
            locs.add(this.locations.read(i));
        }
        return locs ;
    }

    @Override
    public boolean isEmpty() {
        return locations.size() == 0;
    }

    @Override
    public ILocation getLocation(int rowId) {
        return locations.read(rowId);
    }

    @Override
    public int getRowId(ILocation location) {
        return locations.getPosition(location);
    }

}
