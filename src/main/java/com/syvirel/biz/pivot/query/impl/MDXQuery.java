/*
 * Carries an MDX select query on the client side: the query text, a cells-only flag and optional
 * context values, typed to return a CellSetDTO. MDXAttachedQuery runs it on the server, reading
 * getContent and passing getCellsOnly to the cell-set conversion. A copy constructor builds a
 * separate instance from any IMDXQuery. Equality and hashing cover all three fields.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.impl.AQuery;

import java.util.LinkedList;
import java.util.List;

/**
 * IQuery performing pivoted MDX executions, handled server side by the
 * {@link MDXAttachedQuery}
 *
 */
@QuartetExtendedPluginValue(intf = IQuery.class, key = "MDX")
public class MDXQuery extends AQuery<CellSetDTO> implements IMDXQuery {

	/** serialVersionUID */
	private static final long serialVersionUID = 2470868388379052371L;

	/** Name of the query property */
	public static final String QUERY_NAME_PROPERTY = "Mdx Query";

	/** Query content */
	protected String mdx;

	/** Return only the cells in the response */
	protected boolean cellsOnly = false;

	/** Context values attached to the query */
	protected List<? extends IContextValue> contextValues;


	/**
	 *
	 * @see IQuery
	 */
	public MDXQuery() {
		super();
	}

	/**
	 *
	 * @see IQuery
	 * @param mdx First query content
	 */
	public MDXQuery(String mdx) {
		super();
		this.mdx = mdx;
	}

	/**
	 *
	 * @see IQuery
	 * @param mdx
	 * @param contextValues
	 */
	public MDXQuery(String mdx, List<? extends IContextValue> contextValues) {
		// Delegates to the one-argument constructor, so cellsOnly keeps its default of false.
		this(mdx);
		this.contextValues = contextValues;
	}

	/**
	 *
	 * @see IQuery
	 * @param query
	 */
	public MDXQuery(IMDXQuery query) {
		this(query.getContent());
		List<? extends IContextValue> queryContext = query.getContextValues();
		// Copies into a new LinkedList, so later changes to the source query's list do not show
		// through this one; a null list stays null rather than becoming empty.
		this.contextValues = queryContext != null ? new LinkedList<IContextValue>(queryContext) : null;
		this.cellsOnly = query.getCellsOnly();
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
	public String getContent() {
		return mdx;
	}

	public void setContent(String mdx) {
		this.mdx = mdx;
	}

	@Override
	public boolean getCellsOnly() {
		return cellsOnly;
	}

	public void setCellsOnly(boolean cellsOnly) {
		this.cellsOnly = cellsOnly;
	}

	@Override
	public String getType() {
		return "MDX";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false; with cellsOnly
		// false and both other fields null, the result goes 31 * 1 + 1237 = 1268, then 39308, then
		// 1218548.
		result = prime * result + (cellsOnly ? 1231 : 1237);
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		MDXQuery other = (MDXQuery) obj;
		// A cells-only query never equals a full query, even when the MDX and the context values
		// match.
		if (cellsOnly != other.cellsOnly) {
			return false;
		}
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
		return "MdxQuery [mdx=" + mdx + ", cellsOnly=" + cellsOnly + ", contextValues=" + contextValues + "]";
	}



}
