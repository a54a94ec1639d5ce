package com.syvirel.biz.xmla.rowset;

import com.syvirel.biz.xmla.IXmlaAttribute;

/**
 * Interface IRowsetColumn extends the {@link IXmlaAttribute}.
 * 
 * Adds some specificity to the {@link IXmlaAttribute}, for instance, 
 * is further used to build the retrictions of a {@link IRowset}
 * 
 **/
public interface IRowsetColumn extends IXmlaAttribute{

	/**
	 * @return The description of the column
	 */
	public String getDescription();
	
	/**
	 * Test if the column is restricted
	 * @return True if the column can be a rowset restriction
	 */
	public boolean isRestricted();
	
	/**
	 * Test if the column is usable in the schema.
	 * @return if true the column will be used on the schema
	 */
	public boolean isInSchema();
	
	/**
	 * @return the default value of the column
	 */
	public Object defaultValue();
}
