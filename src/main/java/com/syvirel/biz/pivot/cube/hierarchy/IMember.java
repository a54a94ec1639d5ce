package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.fwk.IClone;

/**
 * Level member interface
 * 
 *
 */
public interface IMember extends IOlapElement, IClone<IMember> {

	/**
	 * Provides access to the member's hierarchy information.
	 * 
	 * @return The hierarchy info
	 */
	IHierarchyInfo getHierarchyInfo();

	/**
	 * Provides access to the member's level information.
	 * 
	 * @return The level info
	 */
	ILevelInfo getLevelInfo();

}
