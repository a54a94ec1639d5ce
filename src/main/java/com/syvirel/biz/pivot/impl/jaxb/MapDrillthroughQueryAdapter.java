package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IMapDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.MapDrillthroughQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IMapDrillthroughQuery} to be
 * serialized/deserialized with all the underlying implementations.
 * 
 */
public class MapDrillthroughQueryAdapter extends InterfaceAdapter<MapDrillthroughQuery, IMapDrillthroughQuery> {

}
