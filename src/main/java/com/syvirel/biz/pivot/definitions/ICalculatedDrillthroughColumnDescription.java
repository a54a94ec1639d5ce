package com.syvirel.biz.pivot.definitions;

/**
 * Drillthrough column computed from other fields, named in one string separated by SEPARATOR.
 */
public interface ICalculatedDrillthroughColumnDescription extends IDescription, IPluginDefinition {

	/** Separator of fields used in the column */
	public static final String SEPARATOR = ",";

	/** @return column's name */
	String getName();

	/**
	 * This returns a field's list separated by {@link #SEPARATOR} used in the column to compute its value.
	 * 
	 * @return list of field/property underlying the column
	 */
	String getUnderlyingFields();
}
