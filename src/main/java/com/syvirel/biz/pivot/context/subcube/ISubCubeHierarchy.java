package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

/**
 * Decoration of an {@link IHierarchy} that has been restricted to filter out certain facts in cube.
 * 
 */
public interface ISubCubeHierarchy extends IHierarchy {

	/**
	 * @return the base master hierarchy (the one on top of which this instance has been built)
	 */
	IHierarchy getBaseHierarchy();
}
