package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.tech.streaming.sharing.IStreamNode;

/**
 * Node shared by the drillthrough streams of one identifier.
 */
public interface IDrillthroughStreamNode extends IStreamNode<IDrillthroughStream, IDrillthroughQuery> {

	/** @return the query the node runs, as text */
	String getQuery();
}
