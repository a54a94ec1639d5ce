package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.tech.streaming.sharing.IStreamNode;

/**
 * Node shared by the MDX streams of one identifier.
 */
public interface IMdxStreamNode extends IStreamNode<IMdxStream, IMDXQuery> {

	/** @return the MDX text the node runs */
	String getMdx();
}
