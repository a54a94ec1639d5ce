package com.syvirel.biz.pivot.security;

/**
 * An entitlement that holds for one cube.
 */
public interface IPivotEntitlement extends IEntitlement {

	/** @return the id of the cube */
	String getId();
}
