package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

/**
 * Decoration of an {@link IDimension} that can contain sub-cube hierarchies.
 * 
 * @param <H> Type of hierarchies to be supported.
 */
public interface ISubCubeDimension<H extends IHierarchy> extends IDimension<H> {

	/**
	 * @return the base dimension owning this hierarchy
	 */
	IDimension<? extends H> getBaseDimension();

}
