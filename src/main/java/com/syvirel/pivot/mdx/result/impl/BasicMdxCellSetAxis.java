package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisName;

/**
 * An axis holding a set of tuples.
 */
public class BasicMdxCellSetAxis implements IMdxCellSetAxis {

	protected final IAxisName name;

	protected final IRandomAccessSet set;

	/**
	 * @param name the name of the axis
	 * @param set its tuples
	 */
	public BasicMdxCellSetAxis(IAxisName name, IRandomAccessSet set) {
		this.name = name;
		this.set = set;
	}

	@Override
	public IAxisName getName() {
		return name;
	}

	@Override
	public IHasDimensionality getDimensionality() {
		// The tuple set itself gives the hierarchies.
		return set;
	}

	@Override
	public int getTupleCount() {
		return set.size();
	}

	@Override
	public ITuple getTuple(int index) {
		return set.get(index);
	}

	@Override
	public int indexOf(ITuple tuple) {
		// An indexed set answers directly. Otherwise this is a linear scan with equals, returning
		// the first match.
		if (set instanceof IIndexedSet) {
			return ((IIndexedSet) set).indexOf(tuple);
		}
		for (int i = 0; i < set.size(); i++) {
			if (set.get(i).equals(tuple)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public IMdxCellSetAxisIterator iterator() {
		// Each call gives an independent iterator; reset only moves it back to the first tuple.
		return new IMdxCellSetAxisIterator() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return next < set.size();
			}

			@Override
			public ITuple next() {
				return set.get(next++);
			}

			@Override
			public void reset() {
				next = 0;
			}
		};
	}

	@Override
	public String toString() {
		return name + " " + set;
	}

}
