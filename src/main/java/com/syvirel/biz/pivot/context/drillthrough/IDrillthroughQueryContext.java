package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 *
 * Drillthrough query context wrapper.
 * 
 */
public interface IDrillthroughQueryContext {

	/**
	 * @return the queried pivot id
	 */
	String getPivotId();

	/**
	 * @return the queried cube dimensions
	 */
	Map<String, Map<String, List<ILevelInfo>>> getDimensions();

	/**
	 * @return the queried locations
	 */
	Collection<ILocation> getLocations();

	/**
	 * @return the queried context
	 */
	IContext getContext();

	/**
	 * @return the ids of the queried measures
	 */
	Collection<String> getMeasures();
}
