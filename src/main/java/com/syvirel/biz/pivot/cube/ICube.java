package com.syvirel.biz.pivot.cube;

import com.selsaren.pivot.cube.provider.IAggregateProvider;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.io.Serializable;
import java.util.List;

/**
 * Read-only interface of a Cube.
 *
 *
 */
public interface ICube extends Serializable {

	/**
	 * @return the list of this Cube's dimensions.
	 */
	List<? extends IDimension<? extends IHierarchy>> getDimensions();

	/**
	 * @return the list of this Cube's hierarchies.
	 */
	List<? extends IHierarchy> getHierarchies();

	/**
	 *
	 * @return the AggregateProvider
	 */
	IAggregateProvider getAggregateProvider();
}
