package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.pivot.mdx.result.impl.MdxDrillthroughRowset;

import java.util.List;
import java.util.Properties;

/**
 * Executes an MDX drillthrough given as text and returns its {@link MdxDrillthroughRowset}.
 */
public class BasicDrillthroughExecutor extends ADrillthroughExecutor<MdxDrillthroughRowset> {

	/**
	 * @param catalog the cubes the statement may read
	 * @param mdx the MDX drillthrough
	 * @param properties properties of the query (may be null)
	 */
	public BasicDrillthroughExecutor(ICatalog catalog, String mdx, Properties properties) {
		super(catalog, mdx, properties);
	}

	@Override
	protected MdxDrillthroughRowset createResult(List<IDrillthroughHeader> headers, List<IDrillthroughRow> rows) {
		// Wraps the headers and rows the base class gives, as they are.
		return new MdxDrillthroughRowset(headers, rows);
	}

}
