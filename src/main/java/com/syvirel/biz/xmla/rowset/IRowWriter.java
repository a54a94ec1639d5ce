package com.syvirel.biz.xmla.rowset;

/**
 * A {@link IRowWriter} provides a way to write into a {@link IRowset} storage.
 * 
 * 
 **/
public interface IRowWriter{

	/**
	 * Write a value for the specified column of the current row.
	 * 
	 * @param col The target column
	 * @param value The new value
	 */
	public void write(IRowsetColumn col, Object value);
	
	/**
	 * Write a value for the specified column ordinal of the current row.
	 * 
	 * @param ordinal A column ordinal
	 * @param value The new value
	 */
	public void write(int ordinal, Object value);
	
	/**
	 * Write a value for the specified column name of the current row.
	 * 
	 * @param colName The target column name
	 * @param value The new value
	 */
	public void write(String colName, Object value);
	
	
	/**
	 * Copy a whole row from another row
	 * @param otherRow Index of the other row.
	 */
	public void copy(int otherRow);
	
	/**
	 * @return The current row that is going to be writen
	 */
	public int currentRow();
	
	/**
	 * Go to the next row
	 */
	public void next();
}
