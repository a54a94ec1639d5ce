package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.impl.AQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * A basic JAXB adapter declared as simple wrapper for {@link InterfaceAdapter}.
 */
public class QueryAdapter extends InterfaceAdapter<AQuery,IQuery>{

}
