package com.syvirel.biz.pivot.cube.dimension;

import com.selsaren.multiversion.IVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/**
 * MultiVersion aware interface for dimensions. This interface allows accessing data in a given state of the store
 * 
 *
 * @param <H>
 */
public interface IDimensionVersion<H extends IHierarchyVersion> extends IVersion, IDimension<H>{

}
