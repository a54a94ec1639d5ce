package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IGetAggregatesQuery} to be
 * serialized/deserialized with all the underlying implementations.
 * 
 */
public class GetAggregatesQueryAdapter extends InterfaceAdapter<GetAggregatesQuery, IGetAggregatesQuery> {

}
