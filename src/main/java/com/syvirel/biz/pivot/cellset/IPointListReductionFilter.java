package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Decides which points take part in a reduction.
 */
public interface IPointListReductionFilter {

	/**
	 * @param point reducible point
	 * @return <code>true</code> if this point is taken into account
	 */
	boolean accepts(IPointLocationReader point);
}
