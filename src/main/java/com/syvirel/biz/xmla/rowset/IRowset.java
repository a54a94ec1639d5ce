package com.syvirel.biz.xmla.rowset;

import com.syvirel.biz.xmla.IResultSet;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;

/**
 * Interface IRowset.
 * 
 * A {@link IRowset} is a pluginable implementation of a special resultset
 * provided by XMLA. This interface will provide methods to manage the {@link IRowset}
 * implementation.
 * 
 * 
 **/
public interface IRowset extends IResultSet{
	
	/**
	 * Get the definition of the rowset. The rowset definition
	 * describes the structure of the rowset, i.e. its
	 * columns, restrictions, and class (i.e. implementation). 
	 * 
	 * @return The associated definition. 
	 */
	public IRowsetDefinition getDefinition();

	/**
	 * @return The number of rows contained in the rowset
	 */
	public int getRowCount();
	
	/**
	 * Read the value contained at given position
	 * 
	 * @param row The row index of the value
	 * @param column The column position of the value
	 * @return The value
	 */
	public Object read(int row, int column);
	
	/**
	 * Sort the rowset with an ordered list of columns.
	 * 
	 * @param columns An array of columns
	 */
	public void sort(IRowsetColumn... columns);
}
