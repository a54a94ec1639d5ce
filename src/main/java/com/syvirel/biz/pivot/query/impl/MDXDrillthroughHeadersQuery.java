package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.impl.AListQuery;

import java.util.List;

/**
 * Query to get header data of drillthrough on a cell without actually
 * executing the drillthrough.
 */
@QuartetExtendedPluginValue(intf = IQuery.class, key = MDXDrillthroughHeadersQuery.PLUGIN_KEY)
public class MDXDrillthroughHeadersQuery extends AListQuery<DrillthroughHeaderDTO> implements IMDXDrillthroughHeadersQuery {

	/** serialVersionUID */
	private static final long serialVersionUID = -3169080031326559036L;

	/** PLUGIN_KEY */
	public static final String PLUGIN_KEY = "MDX_DRILLTHROUGH_HEADERS";

	/** Query content */
	protected String mdx;

	/** Context values attached to the query */
	protected List<? extends IContextValue> contextValues;

	/**
	 * Constructor
	 */
	public MDXDrillthroughHeadersQuery() {
		super();
	}


	/**
	 * Constructor
	 * @param mdx The MDX query to execute
	 */
	public MDXDrillthroughHeadersQuery(String mdx) {
		super();
		this.mdx = mdx;
	}


	/**
	 * Constructor
	 *
	 * @param mdx
	 * 		Mdx Query
	 * @param contextValues
	 * 		Associated context values
	 */
	public MDXDrillthroughHeadersQuery(String mdx, List<? extends IContextValue> contextValues) {
		super();
		this.mdx = mdx;
		this.contextValues = contextValues;
	}

	/**
	 * May be null; the attached query then returns null without executing.
	 */
	public String getContent() {
		return mdx;
	}

	public void setContent(String mdx) {
		this.mdx = mdx;
	}

	public List<? extends IContextValue> getContextValues() {
		return contextValues;
	}


	/**
	 * @param contextValues the contextValues to set
	 */
	public void setContextValues(List<? extends IContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public String toString() {
		// Unlike the sibling query classes, equals and hashCode are not overridden here, so
		// instances compare by identity.
		return "MDXDrillthroughHeadersQuery [mdx=" + mdx + ", contextValues=" + contextValues + "]";
	}

}
