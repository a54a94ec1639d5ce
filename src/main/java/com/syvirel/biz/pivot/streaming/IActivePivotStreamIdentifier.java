package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

/**
 * Identifier of the streams of a query on a cube.
 */
public interface IActivePivotStreamIdentifier extends IStreamIdentifier {

	/** @return the cube the streams query */
	@Override
	IMultiVersionActivePivot getContinuouslyQueryable();
}
