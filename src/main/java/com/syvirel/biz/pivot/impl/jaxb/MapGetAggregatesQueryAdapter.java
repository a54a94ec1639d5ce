package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.MapGetAggregatesQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IMapGetAggregatesQuery} to be
 * serialized/deserialized with all the underlying implementations.
 * 
 */
public class MapGetAggregatesQueryAdapter extends InterfaceAdapter<MapGetAggregatesQuery, IMapGetAggregatesQuery> {

}
