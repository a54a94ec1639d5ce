/*
 * Converts a map-style drillthrough query into a drillthrough query. The inherited convert method
 * resolves the coordinates and fetches the query plugin, then hands both to doConvert here.
 * doConvert builds the result through the plugin's "DRILLTHROUGH" factory.
 */
package com.selsaren.pivot.services.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMapDrillthroughQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collection;
import java.util.List;

/**
 * Implementation of the drillthough query converter
 */
public class MapDrillthroughQueryConverter extends AMapQueryConverter<IMapDrillthroughQuery, IDrillthroughQuery> {

	/** Constructor. */
	public MapDrillthroughQueryConverter(IActivePivotVersion apVersion) {
		super(apVersion);
	}

	/** Constructor. */
	public MapDrillthroughQueryConverter(IActivePivotVersion apVersion, List<? extends IContextValue> newContextValues) {
		super(apVersion, newContextValues);
	}

	@Override
	protected IDrillthroughQuery doConvert(IExtendedPlugin<IQuery> plugin, Collection<ILocation> coordinates,
			IMapDrillthroughQuery queryToConvert) {
		IFactoryValue<IQuery> factory = (IFactoryValue<IQuery>) plugin.valueOf("DRILLTHROUGH");
		// Arguments go to the factory by position. Context values given at construction replace
		// the query's own whenever they are non-null; otherwise the query's values pass through.
		// Formatting and paging settings are copied unchanged.
		return (IDrillthroughQuery) factory.create(queryToConvert.getPivotId(),
				coordinates,
				queryToConvert.getMeasure(),
				newContextValues != null ? newContextValues : queryToConvert.getContextValues(),
						queryToConvert.getIsFormatted(),
						queryToConvert.getFirstResult(),
						queryToConvert.getMaxResults());
	}
}
