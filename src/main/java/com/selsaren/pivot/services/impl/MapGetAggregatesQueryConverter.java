/*
 * Converts a map-style get-aggregates query into a get-aggregates query. The inherited convert
 * method supplies the resolved coordinates and the query plugin. doConvert then builds the result
 * through the plugin's "GET_AGGREGATES" factory.
 */
package com.selsaren.pivot.services.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collection;
import java.util.List;

/**
 * Implementation of the get aggregates query converter
 *
 */
public class MapGetAggregatesQueryConverter extends AMapQueryConverter<IMapGetAggregatesQuery, IGetAggregatesQuery> {

	/** Constructor. */
	public MapGetAggregatesQueryConverter(IActivePivotVersion apVersion) {
		super(apVersion);
	}

	/** Constructor. */
	public MapGetAggregatesQueryConverter(IActivePivotVersion apVersion, List<? extends IContextValue> newContextValues) {
		super(apVersion, newContextValues);
	}

	@Override
	protected IGetAggregatesQuery doConvert(IExtendedPlugin<IQuery> plugin, Collection<ILocation> coordinates,
			IMapGetAggregatesQuery queryToConvert) {
		IFactoryValue<IQuery> factory = (IFactoryValue<IQuery>) plugin.valueOf("GET_AGGREGATES");
		// The pivot id, coordinates and measure selections are passed by position. Context values
		// given at construction win over the query's own when non-null, so one converter can force
		// the same context onto every query it converts.
		return (IGetAggregatesQuery) factory.create(
				queryToConvert.getPivotId(),
				coordinates,
				queryToConvert.getMeasureSelections(),
				newContextValues != null ? newContextValues : queryToConvert.getContextValues());
	}

}
