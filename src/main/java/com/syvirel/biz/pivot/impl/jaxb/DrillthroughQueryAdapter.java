package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IDrillthroughQuery} to be
 * serialized/deserialized with all the underlying implementations.
 * 
 */
public class DrillthroughQueryAdapter extends InterfaceAdapter<DrillthroughQuery, IDrillthroughQuery> {
}
