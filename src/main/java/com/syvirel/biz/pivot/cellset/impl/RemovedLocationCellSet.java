package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.biz.pivot.IIndexProcedure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class keeps track of locations that are marked as removed from a query result,
 * each of them for all the measures of this cell set. The cells of this cell set carry no value.
 */
public class RemovedLocationCellSet extends AbstractCellSet implements ICellSet {

    /** Serial Version UID */
    private static final long serialVersionUID = -1118257020465528042L;

    /** Measures affected by every removed location */
    protected final String[] measures;

    /**
     * Constructor using the given location dictionary
     */
    public RemovedLocationCellSet(IWritableDictionary<ILocation> locations, Collection<String> measures) {
        super(locations, null);
        // The measures are copied into an array once; later changes to the given collection are
        // not seen here.
        this.measures = measures.toArray(new String[0]);
    }

    /**
     * Constructor
     *
     * @param measures
     */
    public RemovedLocationCellSet(Collection<String> measures) {
        this(new Dictionary<ILocation>(), measures);
    }

    @Override
    public String[] availableMeasures() {
        return measures;
    }

    /**
     * Register a location to mark it as "removed" from the underlying
     * data query result
     *
     * @param location
     */
    public void addRemovedLocation(ILocation location) {
        // Every measure applies to each removed location, so only the location is stored. Adding
        // it again keeps the same row.
        this.locations.map(location);
    }

    @Override
    public void forEachCell(ICellProcedure procedure) {
        // The order is location first, then every measure. The value is always null, and a false
        // from the procedure stops everything.
        for(int i = 0; i < locations.size(); i++) {
            ILocation location = locations.read(i);
            for(int j = 0; j < measures.length; j++) {
                if(!procedure.execute(location, measures[j], null)) {
                    return;
                }
            }
        }
    }

    @Override
    public void forEachCell(ICellProcedure procedure, String ... selectedMeasures) {

        if ( null == selectedMeasures ) {
            return;
        }

        // check if selectedMeasure is included in measures
        Set<String> allMeas = new HashSet<>(measures.length);
        // Selected measures that this cell set does not hold are dropped. Duplicates in the
        // selection are kept and visited twice.
        for (String m : measures) { allMeas.add(m); }

        List<String> correctMeas = new ArrayList<>(selectedMeasures.length);
        for ( String selectedMeasure : selectedMeasures) {
            if ( allMeas.contains(selectedMeasure) ) {
                correctMeas.add(selectedMeasure);
            }
        }

        // no measure to be considered -> cellset is empty
        if ( correctMeas.isEmpty() ) {
            return;
        }

        final int correctMeasSize = correctMeas.size();
        for(int i = 0; i < locations.size(); i++) {
            ILocation loc = locations.read(i);
            for(int j = 0; j < correctMeasSize; j++) {
                if(!procedure.execute(loc, correctMeas.get(j), null)) {
                    return;
                }
            }
        }

    }

    @Override
    public void forEachLocation(IIndexProcedure procedure) {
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

    @Override
    public Object getCellValue(ILocation location, String measure) {
        // Removed locations carry no value, so this is null for every location and measure.
        return null;
    }

    @Override
    public Object getCellValue(int rowId, String measure) {
        return null;
    }

    @Override
    public Set<ILocation> getLocations() {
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
