package com.syvirel.biz.pivot.cube.dimension.measure.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.ADimension;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

import java.util.List;

/**
 * Virtual dimension holding measure references.
 * 
 *
 */
public class MeasureDimension extends ADimension<IMeasureHierarchy> {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    
    /**
     * Dimension constructor
     * 
     * @param hierarchies List of measure hierarchies
     * @param dimensionInfo Dimension Info
     */
    public MeasureDimension(List<IMeasureHierarchy> hierarchies, IDimensionInfo dimensionInfo) {
        // hierarchies.get(0) requires a non-empty list: an empty one throws
        // IndexOutOfBoundsException before the superclass constructor runs. The first hierarchy is
        // also passed as the third argument.
        super(hierarchies, dimensionInfo, hierarchies.get(0));
    }
	
	
}
