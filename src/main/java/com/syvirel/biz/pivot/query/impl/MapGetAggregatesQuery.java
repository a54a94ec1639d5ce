package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;
import com.syvirel.fwk.serialization.MapAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A GetAggregates query whose locations are given as maps (level unique name to member), turned
 * into locations on the version it runs on.
 */
public class MapGetAggregatesQuery extends AAggregatesQuery implements IMapGetAggregatesQuery {
	private static final long serialVersionUID = -5830924103377104052L;

	/** The coordinates of each location. */
	protected Collection<Map<String, String>> coordinates;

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
		// The coordinates are kept as given, not copied.
		super(pivotId, measureSelections, contextValues);
		this.coordinates = coordinates;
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
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	protected Object[] fields() {
		// Unlike GetAggregatesQuery, this array has no additional measures, because this query has
		// none.
		return new Object[] { pivotId, coordinates, measureSelections, contextValues };
	}

	@Override
	public String toString() {
		return "MapGetAggregatesQuery [pivotId=" + pivotId + ", coordinates=" + coordinates + ", measureSelections="
				+ measureSelections + ", contextValues=" + contextValues + "]";
	}
}
