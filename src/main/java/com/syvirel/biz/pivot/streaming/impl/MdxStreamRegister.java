/*
 * Plugin registered under key MDX for IMdxStreamRegister. It supplies the MDX-specific parts of
 * the generic stream register: the type name and the query text for each node. The streams, nodes
 * and queries are typed as IMdxStream, IMdxStreamNode and IMDXQuery.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.streaming.IMdxStream;
import com.syvirel.biz.pivot.streaming.IMdxStreamNode;
import com.syvirel.biz.pivot.streaming.IMdxStreamRegister;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.tech.streaming.sharing.impl.AStreamRegister;

/**
 * 
 * Implementation of {@link IMdxStreamRegister}
 * 
 */
@QuartetExtendedPluginValue(intf = IMdxStreamRegister.class, key = "MDX")
public class MdxStreamRegister
	extends
		AStreamRegister<IMdxStreamNode,IMdxStream,IMDXQuery>
	implements IMdxStreamRegister {

	private static final long serialVersionUID = 858712027680319131L;

	/** The ActivePivotManager */
	protected IActivePivotManager activePivotManager;
	
	/**
	 * flag telling whether unchanged cells are streamed
	 */
	protected volatile boolean streamUnchangedCells = true;

	/**
	 * @param activePivotManager
	 *            the activePivotManager to set
	 */
	public void setActivePivotManager(IActivePivotManager activePivotManager) {
		// Plain setter.
		this.activePivotManager = activePivotManager;
	}

	public String getType() {
		return "MDX";
	}

	@Override
	protected String getUnderlyingQuery(IMdxStreamNode streamNode) {
		// The node's raw MDX text, the same string MdxStreamNode.getQuery returns.
		return streamNode.getMdx();
	}

}
