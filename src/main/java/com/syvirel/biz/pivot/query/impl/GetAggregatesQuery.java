package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;

import java.util.Collection;
import java.util.List;

/**
 * Query for the aggregates of a cube at a set of locations (a location may hold wildcards or
 * ranges) for a set of measures, with additional measures described with the query and the
 * context values it runs with.
 */
public class GetAggregatesQuery extends AAggregatesQuery implements IGetAggregatesQuery {
	private static final long serialVersionUID = 2817336211452392218L;

	/** The locations. */
	protected Collection<ILocation> locations;

	/** The measures described with the query. */
	protected Collection<IMeasureMemberDescription> additionalMeasures;

	/** Builds an empty query. */
	public GetAggregatesQuery() {
	}

	/**
	 * Builds a query.
	 *
	 * @param locations the locations
	 * @param measureSelections the measures
	 */
	public GetAggregatesQuery(Collection<ILocation> locations, Collection<String> measureSelections) {
		// Passes no cube id, no additional measures and no context values. Every constructor ends
		// up in the five-argument one.
		this(null, locations, measureSelections, null, null);
	}

	/**
	 * Builds a query with context values.
	 *
	 * @param locations the locations
	 * @param measureSelections the measures
	 * @param contextValues the context values
	 */
	public GetAggregatesQuery(Collection<ILocation> locations, Collection<String> measureSelections, List<? extends IContextValue> contextValues) {
		this(null, locations, measureSelections, null, contextValues);
	}

	/**
	 * Builds a query on a cube with context values.
	 *
	 * @param pivotId the id of the cube
	 * @param locations the locations
	 * @param measureSelections the measures
	 * @param contextValues the context values
	 */
	public GetAggregatesQuery(String pivotId, Collection<ILocation> locations, Collection<String> measureSelections, List<? extends IContextValue> contextValues) {
		this(pivotId, locations, measureSelections, null, contextValues);
	}

	/**
	 * Builds a query.
	 *
	 * @param pivotId the id of the cube
	 * @param locations the locations
	 * @param measureSelections the measures
	 * @param additionalMeasures the measures described with the query
	 * @param contextValues the context values
	 */
	public GetAggregatesQuery(String pivotId, Collection<ILocation> locations, Collection<String> measureSelections,
			Collection<IMeasureMemberDescription> additionalMeasures, List<? extends IContextValue> contextValues) {
		super(pivotId, measureSelections, contextValues);
		// The collections are kept as given, not copied, so later changes by the caller show in
		// getters, fields() and toString.
		this.locations = locations;
		this.additionalMeasures = additionalMeasures;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	/** @param locations the locations */
	public void setLocations(Collection<ILocation> locations) {
		this.locations = locations;
	}

	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasures() {
		return additionalMeasures;
	}

	/** @param additionalMeasures the measures described with the query */
	public void setAdditionalMeasures(Collection<IMeasureMemberDescription> additionalMeasures) {
		this.additionalMeasures = additionalMeasures;
	}

	@Override
	public String getType() {
		// Every instance reports the same plugin key, whatever its content.
		return PLUGIN_KEY;
	}

	@Override
	protected Object[] fields() {
		// All five fields go in this array, additional measures included. A field added to the
		// class has to be added here and in toString as well.
		return new Object[] { pivotId, locations, measureSelections, additionalMeasures, contextValues };
	}

	@Override
	public String toString() {
		return "GetAggregatesQuery [pivotId=" + pivotId + ", locations=" + locations + ", measureSelections="
				+ measureSelections + ", additionalMeasures=" + additionalMeasures + ", contextValues=" + contextValues + "]";
	}
}
