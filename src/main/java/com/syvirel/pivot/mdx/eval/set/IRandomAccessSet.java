package com.syvirel.pivot.mdx.eval.set;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;

/**
 * An ordered set of tuples of the same dimensionality, read by position.
 */
public interface IRandomAccessSet extends IHasDimensionality, Iterable<ITuple> {

	/** @return the number of tuples */
	int size();

	/** @return the tuple at that position */
	ITuple get(int index);

}
