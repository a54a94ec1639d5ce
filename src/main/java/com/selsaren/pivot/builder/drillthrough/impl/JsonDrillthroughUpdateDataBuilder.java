/*
 * Builds an incremental drillthrough update from an epoch, the added or changed rows keyed by
 * ordinal, and the ordinals of removed rows. Both row methods take DTO lists and ignore null,
 * which keeps any earlier value. build copies the three fields into a new
 * JsonDrillthroughUpdateData through its setters.
 */
package com.selsaren.pivot.builder.drillthrough.impl;

import com.selsaren.pivot.json.drillthrough.JsonDrillthroughUpdateData;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonDrillthroughUpdateDataBuilder {
    
    protected long epoch;
    protected Map<Integer, Object[]> addedOrUpdatedRows;
    protected List<Integer> removedRows;
    
    public JsonDrillthroughUpdateDataBuilder withEpoch(long epoch) {
        this.epoch = epoch;
        
        return this;
    }
    
    public JsonDrillthroughUpdateDataBuilder withAddedOrUpdatedRows(List<DrillthroughRowDTO> dtoRows) {
        if (dtoRows == null) {
            return this;
        }
        
        // LinkedHashMap keeps keys in first-insertion order. A repeated ordinal replaces the
        // content but not the position, so ordinals 3, 1, 3 yield keys 3 then 1, with the second
        // row-3 content.
        this.addedOrUpdatedRows = new LinkedHashMap<>();
        for (DrillthroughRowDTO row: dtoRows) {
            this.addedOrUpdatedRows.put(row.getOrdinal(), row.getContent());
        }
        
        return this;
    }
    
    public JsonDrillthroughUpdateDataBuilder withRemovedRows(List<DrillthroughRowDTO> dtoRows) {
        if (dtoRows == null) {
            return this;
        }
        
        int numRows = dtoRows.size();
        this.removedRows = new ArrayList<>(numRows);
        
        for (DrillthroughRowDTO row: dtoRows) {
            // Only the ordinal is kept; the content of removed rows is discarded.
            this.removedRows.add(row.getOrdinal());
        }
        
        return this;
    }
    
    public JsonDrillthroughUpdateData build() {
        JsonDrillthroughUpdateData data = new JsonDrillthroughUpdateData();
        data.setEpoch(this.epoch);
        data.setAddedOrUpdatedRows(this.addedOrUpdatedRows);
        data.setRemovedRows(this.removedRows);
        
        return data;
    }
    
}
