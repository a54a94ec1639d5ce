package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.ITabularDataSet;
import com.syvirel.pivot.mdx.impl.ASelectStatementExecutor;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.Properties;

/**
 * Xmla Select executor returning a tabulated result.
 */
public class TabularXmlaSelectExecutor extends ASelectStatementExecutor<ITabularDataSet> {
	
	/**
	 * Constructor
	 * @param catalog Cube hierarchy
	 * @param statement MDX select statement
	 * @param mdx MDX source
	 * @param properties Query properties
	 */
	public TabularXmlaSelectExecutor(
			ICatalog catalog,
			ISelectStatement statement,
			String mdx,
			Properties properties) {
		super(catalog, statement, mdx, properties);
	}

	@Override
	public ITabularDataSet getResult(){
		// A new data set is built and populated on every call, reading the cellset set by
		// execute().
		TabularDataSet tds = new TabularDataSet(cellset);
		tds.populate();
		// Each call returns a fresh, already populated object.
		return tds;
	}
}
