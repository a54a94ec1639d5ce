package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * <p>
 * Describes the insertion timestamp native measure available for this cube.
 * </p>
 */
public interface INativeMeasureDescription extends IClone<INativeMeasureDescription>, IMeasureMemberDescription {

	/**
	 * Gets the insertion timestamp measure's alias, if any, that is available
	 * for this pivot.
	 *
	 * @return The alias, or <code>null</code>
	 */
	String getAlias();


	/**
	 * Setter for the insertion timestamp measure's alias.
	 *
	 * @param alias Alias
	 */
	void setAlias(String alias);
}
