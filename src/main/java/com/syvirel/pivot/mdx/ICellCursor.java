package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.eval.ITuple;

/**
 * A position on a cell of an MDX result.
 */
public interface ICellCursor {

	/** @return the value of the current cell */
	Object getValue();

	/**
	 * @param propertyName name of a cell property (VALUE, FORMATTED_VALUE, FORMAT_STRING ...)
	 * @return its value for the current cell
	 */
	Object getPropertyValue(String propertyName);

	/**
	 * @return the coordinates of the current cell (the tuples of the axes, one after the other);
	 *         valid until the cursor moves
	 */
	ITuple getCurrentUnsafeTuple();

}
