package com.syvirel.biz.xmla.rowset.definition;

import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.fwk.types.IPluginValue;

import java.util.List;
import java.util.UUID;

/**
 * Interface IRowsetDefinition.
 * 
 * A {@link IRowsetDefinition} is the complete definition of a {@link IRowset}.
 * This definition is totally independant from the storage implementation. A {@link IRowsetDefinition}
 * can be seen as a template for a {@link IRowset} implementation.
 * 
 * 
 **/
public interface IRowsetDefinition extends IPluginValue {

	/**
	 * @return The Rowset globally unique identifier
	 */
	public UUID getGuid();
	
	/**
	 * @return A list of columns
	 */
	public List<IRowsetColumn> getColumns();
	
	/**
	 * Get the column ordinal from its name.
	 * 
	 * @param name Name of a column
	 * @return The ordinal of the searched column 
	 */
	public int getColumnOrdinal(String name);
	
	/**
	 * @return The restriction mask, that is to say, the mask of bits, where each nth value represent the
	 * 			nth index column.
	 */
	public long getRestrictionsMask();
	
	/**
	 * @return The column used for Catalog Restriction
	 */
	public IRowsetColumn getCatalogNameColumn();
	
	/**
	 * @return The column used for Cube Restriction
	 */
	public IRowsetColumn getCubeNameColumn();
	
	/**
	 * @param rowset the {@link IRowset} to sort
	 */
	public void sort(IRowset rowset);
	
	/** 
	 * Sort the restrictions try to trigger restriction in the order previously set
	 */
	public void sortRestrictions(List<IRowsetColumn> restrictions);
	
	/** 
	 * @return whether this rowset should be visible
	 */
	public boolean isVisible();
}
