package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IMapDrillthroughQuery;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.query.impl.AListQuery;
import com.syvirel.fwk.serialization.MapAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A drillthrough query whose locations are given as maps (level unique name to member), turned
 * into locations on the version it runs on.
 */
public class MapDrillthroughQuery extends AListQuery<IDrillthroughRow> implements IMapDrillthroughQuery {
	private static final long serialVersionUID = 4442651063939962035L;

	/** The id of the cube. */
	protected String pivotId;

	/** The coordinates of each location. */
	protected Collection<Map<String, String>> coordinates;

	/** The measure whose facts are drilled, null for all the facts. */
	protected String measure;

	/** Whether the values are formatted. */
	protected boolean isFormatted = true;

	/** The context values the query runs with. */
	protected List<? extends IContextValue> contextValues;

	/** Builds an empty query. */
	public MapDrillthroughQuery() {
	}

	/**
	 * Builds a query.
	 *
	 * @param pivotId the id of the cube
	 * @param coordinates the coordinates of each location
	 * @param measure the measure, may be null
	 * @param contextValues the context values
	 * @param isFormatted whether the values are formatted
	 * @param firstResult the first row
	 * @param maxResults the maximum number of rows
	 */
	public MapDrillthroughQuery(String pivotId, Collection<Map<String, String>> coordinates, String measure,
			List<? extends IContextValue> contextValues, boolean isFormatted, int firstResult, int maxResults) {
		// firstResult and maxResults are held by the parent, and both take part in equals and
		// hashCode.
		super(firstResult, maxResults);
		this.pivotId = pivotId;
		this.coordinates = coordinates;
		this.measure = measure;
		this.contextValues = contextValues;
		this.isFormatted = isFormatted;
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
	@XmlJavaTypeAdapter(MapAdapter.class)
	public Collection<Map<String, String>> getCoordinates() {
		return coordinates;
	}

	/** @param coordinates the coordinates of each location */
	public void setCoordinates(Collection<Map<String, String>> coordinates) {
		this.coordinates = coordinates;
	}

	@Override
	public String getMeasure() {
		return measure;
	}

	/** @param measure the measure */
	public void setMeasure(String measure) {
		this.measure = measure;
	}

	@Override
	public boolean getIsFormatted() {
		return isFormatted;
	}

	/** @param isFormatted whether the values are formatted */
	public void setIsFormatted(boolean isFormatted) {
		this.isFormatted = isFormatted;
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
	public IStatistics getStatistics() {
		// A query keeps no statistics of its own.
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// Returns null rather than an empty map: a query has no monitored children.
		return null;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public int hashCode() {
		// The same seven fields as equals. A field added to one has to be added to the other, or
		// equal queries could hash differently.
		return java.util.Objects.hash(pivotId, coordinates, measure, isFormatted, contextValues, firstResult, maxResults);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a MapDrillthroughQuery.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final MapDrillthroughQuery other = (MapDrillthroughQuery) obj;
		// Coordinates and context values use the equals of their own collections, so both sides
		// must use comparable collection types.
		return java.util.Objects.equals(pivotId, other.pivotId) && java.util.Objects.equals(coordinates, other.coordinates)
				&& java.util.Objects.equals(measure, other.measure) && isFormatted == other.isFormatted
				&& java.util.Objects.equals(contextValues, other.contextValues) && firstResult == other.firstResult
				&& maxResults == other.maxResults;
	}

	@Override
	public String toString() {
		return "MapDrillthroughQuery [pivotId=" + pivotId + ", coordinates=" + coordinates + ", measure=" + measure
				+ ", isFormatted=" + isFormatted + ", firstResult=" + firstResult + ", maxResults=" + maxResults
				+ ", contextValues=" + contextValues + "]";
	}
}
