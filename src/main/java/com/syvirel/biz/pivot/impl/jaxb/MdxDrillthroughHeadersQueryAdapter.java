/*
 * Lets JAXB handle the IMDXDrillthroughHeadersQuery interface through the concrete
 * MDXDrillthroughHeadersQuery class, inheriting all behavior from InterfaceAdapter.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.impl.MDXDrillthroughHeadersQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

public class MdxDrillthroughHeadersQueryAdapter extends InterfaceAdapter<MDXDrillthroughHeadersQuery, IMDXDrillthroughHeadersQuery> {

}
