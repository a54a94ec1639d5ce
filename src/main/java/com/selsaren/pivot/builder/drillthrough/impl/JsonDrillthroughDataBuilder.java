/*
 * Collects the parts of a drillthrough result (epoch, cube name, column headers and row arrays)
 * through chained setters, and build assembles them into a JsonDrillthroughData. Headers can be
 * given ready-made, or converted from interface-typed or DTO-typed header lists. Rows are
 * converted from interface-typed or DTO-typed row lists. Each converting method allocates a fresh
 * list that replaces any earlier one, but does nothing when passed null. build hands over the
 * fields as they stand, so a field that was never set arrives as 0 or null.
 */
package com.selsaren.pivot.builder.drillthrough.impl;

import com.selsaren.pivot.json.JsonTabularHeader;
import com.selsaren.pivot.json.drillthrough.JsonDrillthroughData;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * DrillthroughData builder chaining pattern.
 */
public class JsonDrillthroughDataBuilder {
    
    protected long epoch;
    protected String cube;
    
    protected List<JsonTabularHeader> headers;
    protected List<Object[]> rows;
    
    public JsonDrillthroughDataBuilder withEpoch(long epoch) {
        this.epoch = epoch;
        
        return this;
    }
    
    public JsonDrillthroughDataBuilder withCube(String cube) {
        this.cube = cube;
        
        return this;
    }
    
    public JsonDrillthroughDataBuilder withHeaders(List<JsonTabularHeader> headers) {
        // The caller's list is kept by reference, so changes the caller makes to it later show up
        // in the built data.
        this.headers = headers;
        
        return this;
    }
    
    public JsonDrillthroughDataBuilder withHeadersFromIDrillthroughHeaders(List<IDrillthroughHeader> drillthroughHeaders) {
        // A null argument leaves the headers set by an earlier call in place instead of clearing
        // them.
        if (drillthroughHeaders == null) {
            return this;
        }
        
        int numColumns = drillthroughHeaders.size();
        this.headers = new ArrayList<>(numColumns);
        
        for (IDrillthroughHeader header: drillthroughHeaders) {
            // Passing false means setVisible is never called, so headers from this path keep
            // whatever visibility JsonTabularHeader defaults to.
            this.headers.add(JsonDrillthroughHeaderBuilder.convertFrom(header, false));
        }
        
        return this;
    }
    
    public JsonDrillthroughDataBuilder withHeadersFromDrillthroughHeaderDTOs(List<DrillthroughHeaderDTO> dtoHeaders) {
        if (dtoHeaders == null) {
            return this;
        }
        
        int numColumns = dtoHeaders.size();
        this.headers = new ArrayList<>(numColumns);
        
        for (DrillthroughHeaderDTO header: dtoHeaders) {
            this.headers.add(JsonDrillthroughHeaderBuilder.convertFrom(header));
        }
        
        return this;
    }
    
    public JsonDrillthroughDataBuilder withRowsFromIDrillthroughRows(List<IDrillthroughRow> drillthroughRows) {
        // As with the header converters, null keeps any previously set rows.
        if (drillthroughRows == null) {
            return this;
        }
        
        int numRows = drillthroughRows.size();
        this.rows = new ArrayList<>(numRows);
        
        for (IDrillthroughRow row: drillthroughRows) {
            // The array returned by getContent is stored as-is, in list order; this loop makes no
            // copy of it.
            this.rows.add(row.getContent());
        }
        
        return this;
    }
    
    public JsonDrillthroughDataBuilder withRowsFromDrillthroughRowDTOs(List<DrillthroughRowDTO> dtoRows) {
        if (dtoRows == null) {
            return this;
        }
        
        int numRows = dtoRows.size();
        this.rows = new ArrayList<>(numRows);
        
        for (DrillthroughRowDTO row: dtoRows) {
            this.rows.add(row.getContent());
        }
        
        return this;
    }
    
    public JsonDrillthroughData build() {
        // No validation happens here; a builder with nothing set yields epoch 0 and null cube,
        // headers and rows.
        return new JsonDrillthroughData(this.epoch, this.cube, this.headers, this.rows);
    }
    
}
