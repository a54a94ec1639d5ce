package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughQueryContext;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of the interface {@link IDrillthroughQueryContext}
 */
public class DrillthroughQueryContext implements IDrillthroughQueryContext {

	/** The filters on the drillthrough query. */
	protected final Map<String, Map<String, List<ILevelInfo>>> dimensions;

	/** The list of locations associated to this filters */
	protected final Collection<ILocation> locations;

	/** Active pivot context */
	protected final IActivePivotContext context;

	/** The measures which are queried. */
	protected final Collection<String> measures;

	/** The pivot id used for this query */
	protected final String pivotId;

	/**
	 * Constructor for {@link DrillthroughQueryContext}.
	 *
	 * @param pivotId
	 * 			The ID of the pivot on which the drillthrough query is executed.
	 * @param dimensions
	 *        	The filters on the drillthrough query.
	 * @param locations
	 *        	The locations in the pivot for which the filters are defined.
	 * @param context
	 *            The active {@link IActivePivotContext} associated to the query
	 * @param measures
	 *            The queried measures
	 */
	public DrillthroughQueryContext(
			String pivotId,
			Map<String, Map<String, List<ILevelInfo>>> dimensions,
			Collection<ILocation> locations,
			IActivePivotContext context,
			Collection<String> measures) {
		// All arguments are stored by reference without copying, so later changes to the caller's
		// collections are visible through this context.
		this.pivotId = pivotId;
		this.dimensions = dimensions;
		this.locations = locations;
		this.context = context;
		this.measures = measures;
	}

	/**
	 * Returns the nested map held by this context, not a copy. The outer and inner keys are
	 * strings, and each inner entry lists ILevelInfo values.
	 */
	public Map<String, Map<String, List<ILevelInfo>>> getDimensions() {
		return dimensions;
	}

	/**
	 * Returns the same collection passed to the constructor.
	 */
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public IActivePivotContext getContext() {
		return context;
	}

	public Collection<String> getMeasures() {
		return measures;
	}

	public String getPivotId() {
		return pivotId;
	}

}
