package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.query.impl.AQuery;

import java.util.Collection;
import java.util.List;

/**
 * Query for the aggregates of a cube at a set of locations (a location may hold wildcards or
 * ranges) for a set of measures, with additional measures described with the query and the
 * context values it runs with.
 */
public class GetAggregatesQuery extends AQuery<ICellSet> implements IGetAggregatesQuery {
	private static final long serialVersionUID = 2817336211452392218L;

	/** The id of the cube. */
	protected String pivotId;

	/** The locations. */
	protected Collection<ILocation> locations;

	/** The measures; null or empty for the default measures. */
	protected Collection<String> measureSelections;

	/** The measures described with the query. */
	protected Collection<IMeasureMemberDescription> additionalMeasures;

	/** The context values the query runs with. */
	protected List<? extends IContextValue> contextValues;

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
		this.pivotId = pivotId;
		this.locations = locations;
		this.measureSelections = measureSelections;
		this.additionalMeasures = additionalMeasures;
		this.contextValues = contextValues;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	/** @param pivotId the id of the cube */
	public void setPivotId(String pivotId) {
		this.pivotId = pivotId;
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
	public Collection<String> getMeasureSelections() {
		return measureSelections;
	}

	/** @param measureSelections the measures */
	public void setMeasureSelections(Collection<String> measureSelections) {
		this.measureSelections = measureSelections;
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
	public List<? extends IContextValue> getContextValues() {
		return contextValues;
	}

	/** @param contextValues the context values */
	public void setContextValues(List<? extends IContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(pivotId, locations, measureSelections, additionalMeasures, contextValues);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final GetAggregatesQuery other = (GetAggregatesQuery) obj;
		return java.util.Objects.equals(pivotId, other.pivotId) && java.util.Objects.equals(locations, other.locations)
				&& java.util.Objects.equals(measureSelections, other.measureSelections)
				&& java.util.Objects.equals(additionalMeasures, other.additionalMeasures)
				&& java.util.Objects.equals(contextValues, other.contextValues);
	}

	@Override
	public String toString() {
		return "GetAggregatesQuery [pivotId=" + pivotId + ", locations=" + locations + ", measureSelections="
				+ measureSelections + ", additionalMeasures=" + additionalMeasures + ", contextValues=" + contextValues + "]";
	}
}
