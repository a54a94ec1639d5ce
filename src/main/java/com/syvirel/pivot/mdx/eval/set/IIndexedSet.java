package com.syvirel.pivot.mdx.eval.set;

import com.syvirel.pivot.mdx.eval.ITuple;

/**
 * A set of tuples that also finds the position of a tuple.
 */
public interface IIndexedSet extends IRandomAccessSet {

	/**
	 * @param tuple a tuple
	 * @return its position, -1 if the set does not hold it
	 */
	int indexOf(ITuple tuple);

}
