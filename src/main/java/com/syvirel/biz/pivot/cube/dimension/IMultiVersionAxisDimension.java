package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;

/**
 * IMultiVersionDimension for Axis hierarchies usage
 * 
 *
 */
public interface IMultiVersionAxisDimension extends IMultiVersionDimension<IMultiVersionAxisHierarchy> {

}
