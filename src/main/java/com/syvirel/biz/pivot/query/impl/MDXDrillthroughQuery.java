/*
 * Describes an MDX drillthrough on the client side: the query text plus optional context values,
 * typed to return a DrillthroughResultDTO. Its type string matches
 * MdxDrillthroughAttachedQuery.PLUGIN_KEY, the server-side query that reads getContent. Equality
 * and hashing cover exactly the MDX text and the context values, and either one may be null.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.query.IMDXDrillthroughQuery;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.impl.AQuery;

import java.util.List;

/**
 * Query to target the drillthrough feature of MDX.
 */
@QuartetExtendedPluginValue(intf = IQuery.class, key = "MDX_DRILLTHROUGH")
public class MDXDrillthroughQuery extends AQuery<DrillthroughResultDTO> implements IMDXDrillthroughQuery {

	/** serialVersionUID */
	private static final long serialVersionUID = -2111696521838844714L;

	/** Query content */
	protected String mdx;

	/** Context values */
	protected List<? extends IContextValue> contextValues;

	/**
	 *
	 * @see IQuery
	 */
	public MDXDrillthroughQuery() {
		super();
	}

	/**
	 * Constructor
	 * @param mdx First query content
	 */
	public MDXDrillthroughQuery(String mdx) {
		super();
		this.mdx = mdx;
	}

	/**
	 * Constructor
	 * @param mdx First query content
	 * @param contextValues Context values attached to the query
	 */
	public MDXDrillthroughQuery(String mdx, List<? extends IContextValue> contextValues) {
		super();
		this.mdx = mdx;
		this.contextValues = contextValues;
	}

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
		// Repeats the key used in the class annotation and in
		// MdxDrillthroughAttachedQuery.PLUGIN_KEY.
		return "MDX_DRILLTHROUGH";
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0, so a query with both fields null hashes to 31 * (31 * 1 + 0) + 0
		// = 961; the setters change this value, so a query should not be mutated while it sits in
		// a hash-based collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contextValues == null) ? 0 : contextValues.hashCode());
		result = prime * result + ((mdx == null) ? 0 : mdx.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact classes, so an instance of a subclass never equals an
		// MDXDrillthroughQuery, even when their fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MDXDrillthroughQuery other = (MDXDrillthroughQuery) obj;
		// Two null context lists count as equal; otherwise List.equals compares the elements one
		// by one, in order.
		if (contextValues == null) {
			if (other.contextValues != null) {
				return false;
			}
		} else if (!contextValues.equals(other.contextValues)) {
			return false;
		}
		if (mdx == null) {
			if (other.mdx != null) {
				return false;
			}
		} else if (!mdx.equals(other.mdx)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "MdxDrillthroughQuery [mdx=" + mdx + ", contextValues=" + contextValues + "]";
	}

}
