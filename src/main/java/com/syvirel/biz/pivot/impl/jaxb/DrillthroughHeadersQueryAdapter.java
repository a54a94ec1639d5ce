package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IDrillthroughHeadersQuery}
 * to be serialized/deserialized with all the underlying implementations.
 * 
 */
public class DrillthroughHeadersQueryAdapter extends
		InterfaceAdapter<DrillthroughHeadersQuery, IDrillthroughHeadersQuery> {
}
