package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.io.Externalizable;

/**
 * Dedicated transporter for {@link IPointLocationList point location lists}.
 * It gives an access to the sequence of points to recreate a
 * {@link IPointLocationList#clone() clone} of the corresponding {@link IPointLocationList instance}.
 * 
 * @see IPointLocationList
 */
public interface IPointLocationListTransporter extends Externalizable {

	/**
	 * Replays every transported location, in order, to rebuild the list.
	 */
	void forEachLocation(ILocationProcedure pointProcedure);

	/**
	 * Number of locations the transporter will replay.
	 */
	int size();

}
