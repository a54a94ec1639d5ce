package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;
import com.syvirel.fwk.query.impl.AQuery;
import com.syvirel.fwk.serialization.MapAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A GetAggregates query whose locations are given as maps (level unique name to member), turned
 * into locations on the version it runs on.
 */
public class MapGetAggregatesQuery extends AQuery<ICellSet> implements IMapGetAggregatesQuery {
	private static final long serialVersionUID = -5830924103377104052L;

	/** The id of the cube. */
	protected String pivotId;

	/** The coordinates of each location. */
	protected Collection<Map<String, String>> coordinates;

	/** The measures. */
	protected Collection<String> measureSelections;

	/** The context values the query runs with. */
	protected List<? extends IContextValue> contextValues;

	/** Builds an empty query. */
	public MapGetAggregatesQuery() {
	}

	/**
	 * Builds a query.
	 *
	 * @param pivotId the id of the cube
	 * @param coordinates the coordinates of each location
	 * @param measureSelections the measures
	 * @param contextValues the context values
	 */
	public MapGetAggregatesQuery(String pivotId, Collection<Map<String, String>> coordinates, Collection<String> measureSelections,
			List<? extends IContextValue> contextValues) {
		this.pivotId = pivotId;
		this.coordinates = coordinates;
		this.measureSelections = measureSelections;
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
	@XmlJavaTypeAdapter(MapAdapter.class)
	public Collection<Map<String, String>> getCoordinates() {
		return coordinates;
	}

	/** @param coordinates the coordinates of each location */
	public void setCoordinates(Collection<Map<String, String>> coordinates) {
		this.coordinates = coordinates;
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
		return java.util.Objects.hash(pivotId, coordinates, measureSelections, contextValues);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final MapGetAggregatesQuery other = (MapGetAggregatesQuery) obj;
		return java.util.Objects.equals(pivotId, other.pivotId) && java.util.Objects.equals(coordinates, other.coordinates)
				&& java.util.Objects.equals(measureSelections, other.measureSelections)
				&& java.util.Objects.equals(contextValues, other.contextValues);
	}

	@Override
	public String toString() {
		return "MapGetAggregatesQuery [pivotId=" + pivotId + ", coordinates=" + coordinates + ", measureSelections="
				+ measureSelections + ", contextValues=" + contextValues + "]";
	}
}
