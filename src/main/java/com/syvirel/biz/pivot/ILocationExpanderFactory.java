package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;

/**
 * Create a location expander for given hierarchies.
 *
 */
public interface ILocationExpanderFactory {

	/**
	 * Create a location expander for given hierarchies.
	 *
	 * @param hierarchies the list of targeted hierarchies.
	 * @return a location expander.
	 */
	ILocationExpander create(List<? extends IHierarchy> hierarchies);

	/**
	 * Aggregates information contained in this factory with factories coming from a remote update.
	 *
	 * @param otherLocationExpanderFactory the expander factory to merge with.
	 * @return a new merged factory.
	 */
	ILocationExpanderFactory merge(ILocationExpanderFactory otherLocationExpanderFactory);

}
