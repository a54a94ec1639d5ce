package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IMDXQuery} to be
 * serialized/deserialized with all the underlying implementations.
 * 
 */
public class MDXQueryAdapter extends InterfaceAdapter<MDXQuery, IMDXQuery> {

}
