package com.syvirel.pivot.mdx.property;

/**
 * A property of the cells of an MDX result (VALUE, FORMATTED_VALUE, CELL_ORDINAL ...).
 */
public interface IMdxCellProperty {

	/** @return the name of the property, upper case */
	String getName();

}
