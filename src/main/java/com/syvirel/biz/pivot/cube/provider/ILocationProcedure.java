package com.syvirel.biz.pivot.cube.provider;

import com.syvirel.biz.pivot.ILocation;

/**
 * Procedure that operates on locations.
 */
public interface ILocationProcedure {

	/**
	 * Be able to handle a new location, prepared for handling a declared
	 * number of locations. The implementation of this method might "close" the
	 * procedure if it returns true.
	 * 
	 * @param location the current location
	 * @param count number of locations to handle
	 * 
	 * @return true if more locations must be handled by the procedure
	 */
	boolean execute(ILocation location, int count);

}
