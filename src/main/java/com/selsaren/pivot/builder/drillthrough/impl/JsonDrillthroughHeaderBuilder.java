/*
 * Maps drillthrough column headers into JsonTabularHeader objects by copying name, caption and
 * type. One overload reads the interface type and optionally copies visibility. The other reads
 * the DTO type and never sets visibility.
 */
package com.selsaren.pivot.builder.drillthrough.impl;

import com.selsaren.pivot.json.JsonTabularHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;

/**
 * Converts drillthrough headers into JSON tabular headers.
 */
public class JsonDrillthroughHeaderBuilder {
    
    public static JsonTabularHeader convertFrom(IDrillthroughHeader header, boolean withVisibilityInfo) {
        JsonTabularHeader result = new JsonTabularHeader();
        result.setName(header.getName());
        result.setCaption(header.getCaption());
        result.setType(header.getType());
        
        // When the flag is false, setVisible is skipped entirely, leaving the result's default
        // value rather than writing false.
        if (withVisibilityInfo) {
            result.setVisible(header.isVisible());
        }
        
        return result;
    }
    
    public static JsonTabularHeader convertFrom(DrillthroughHeaderDTO header) {
        JsonTabularHeader result = new JsonTabularHeader();
        result.setName(header.getName());
        result.setCaption(header.getCaption());
        result.setType(header.getType());
        
        return result;
    }
    
}
