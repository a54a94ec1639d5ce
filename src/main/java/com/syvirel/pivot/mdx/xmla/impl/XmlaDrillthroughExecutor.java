package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.pivot.mdx.impl.ADrillthroughExecutor;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;

import java.util.List;
import java.util.Properties;

/**
 * Drillthrough executor returning an XMLA rowset.
 */
public class XmlaDrillthroughExecutor extends ADrillthroughExecutor<IRowset> {
	
	/**
	 * Constructor
	 * @param catalog Cube hierarchy
	 * @param statement MDX drillthrough statement
	 * @param mdx MDX source
	 * @param properties Query properties
	 */
	public XmlaDrillthroughExecutor(ICatalog catalog,
			IDrillthroughStatement statement, String mdx, Properties properties) {
		// Properties are passed as given; the handler supplies the default caption setting.
		super(catalog, statement, mdx, properties);
	}

	@Override
	protected IRowset createResult(List<IDrillthroughHeader> headers,
			List<IDrillthroughRow> rows) {
		// Called by the base executor once headers and rows are collected.
		return new XmlaDrillthroughRowset(headers, rows);
	}
	
}
