package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;

/**
 * IMultiVersionDimension for Measure hierarchies usage
 * 
 *
 */
public interface IMultiVersionMeasureDimension extends IMultiVersionDimension<IMultiVersionMeasureHierarchy> {

}
