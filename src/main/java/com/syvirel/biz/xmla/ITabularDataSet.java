/*
 * Tabular result set: a row count, an array of columns, one value per column and row index, and a
 * populate step.
 */
package com.syvirel.biz.xmla;

import com.syvirel.biz.xmla.rowset.IRowsetColumn;

public interface ITabularDataSet extends IResultSet {

	public int getRowsCount();

	public IRowsetColumn[] getRowColumns();

	public Object getRowData(IRowsetColumn column, int row);

	public void populate();

}
