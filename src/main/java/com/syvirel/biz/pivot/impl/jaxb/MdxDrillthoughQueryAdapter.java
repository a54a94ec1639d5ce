/*
 * Lets JAXB handle the IMDXDrillthroughQuery interface through the concrete MDXDrillthroughQuery
 * class.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.query.IMDXDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.MDXDrillthroughQuery;
import com.syvirel.fwk.serialization.InterfaceAdapter;

public class MdxDrillthoughQueryAdapter extends InterfaceAdapter<MDXDrillthroughQuery, IMDXDrillthroughQuery> {

}
