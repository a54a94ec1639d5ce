package com.syvirel.pivot.mdx.result;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.statement.IAxisName;

/**
 * An axis of an MDX result: its name and its positions (tuples).
 */
public interface IMdxCellSetAxis {

	/**
	 * Iterator over the tuples of an axis, that can start again.
	 */
	interface IMdxCellSetAxisIterator {

		/** @return true if a tuple follows */
		boolean hasNext();

		/** @return the next tuple */
		ITuple next();

		/** Starts again from the first tuple. */
		void reset();
	}

	/** @return the name of the axis */
	IAxisName getName();

	/** @return the hierarchies of the tuples of the axis */
	IHasDimensionality getDimensionality();

	/** @return the number of positions */
	int getTupleCount();

	/** @return the tuple at that position */
	ITuple getTuple(int index);

	/** @return the position of the tuple on the axis, -1 if the axis does not hold it */
	int indexOf(ITuple tuple);

	/** @return an iterator over the tuples */
	IMdxCellSetAxisIterator iterator();

}
