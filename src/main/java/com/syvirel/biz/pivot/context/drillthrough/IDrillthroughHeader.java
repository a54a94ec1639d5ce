package com.syvirel.biz.pivot.context.drillthrough;

import java.io.Serializable;

/**
 * Drillthrough details header.
 * 
 */
public interface IDrillthroughHeader extends Serializable {

	/**
	 * @return the name of the DTDetails header
	 */
	String getName();

	/**
	 * @return the underlying IColumn related to the given HeaderName
	 */
	IDrillthroughColumn getColumn();

	/**
	 * @return a caption for the header. Same as name by default.
	 */
	String getCaption();

	/**
	 * Used in the case this header should be masked from output
	 * 
	 * @return true, if this HeaderField is visible, if not false
	 */
	boolean isVisible();

	/**
	 * @return the java type of this column
	 */
	String getType();
	
	
}
