package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;

/**
 * List procedure interface for {@link ICellSet cell sets}.<br>
 * <br>
 * The procedure is simply iterated from row to row for a given number of measures.
 * 
 *
 */
public interface ICellSetProcedure {

	/**
	 * Values arrive in the order of the requested measures; return false to stop the iteration.
	 */
	boolean execute(ILocation location, int rowID, Object[] values);
}
