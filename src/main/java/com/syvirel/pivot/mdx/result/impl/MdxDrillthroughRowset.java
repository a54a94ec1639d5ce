package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;

import java.util.List;

/**
 * The result of an MDX drillthrough: the headers of the columns and the rows.
 */
public class MdxDrillthroughRowset {

	protected final List<IDrillthroughHeader> headers;

	protected final List<IDrillthroughRow> rows;

	/**
	 * @param headers the headers of the columns
	 * @param rows the rows, null when only the headers were computed
	 */
	public MdxDrillthroughRowset(List<IDrillthroughHeader> headers, List<IDrillthroughRow> rows) {
		// The lists are stored as passed, not copied, so a caller that changes them afterwards
		// changes this rowset.
		this.headers = headers;
		this.rows = rows;
	}

	/** @return the headers of the columns */
	public List<IDrillthroughHeader> getHeaders() {
		return headers;
	}

	/** @return the rows, null when only the headers were computed */
	public List<IDrillthroughRow> getRows() {
		return rows;
	}

	/** @return the number of rows */
	public int getRowCount() {
		// A null rows list, when only the headers were computed, counts as zero rows.
		return rows == null ? 0 : rows.size();
	}

}
