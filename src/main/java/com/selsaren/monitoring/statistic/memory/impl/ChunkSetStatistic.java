package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

/**
 * Memory statistic of a set of chunks (columns of a store).
 */
public class ChunkSetStatistic extends CompositeMemoryStatistic {

	/**
	 * @param name name of the statistic
	 * @param shallowOnHeap heap memory used by the component itself, in bytes
	 * @param shallowOffHeap off-heap memory used by the component itself, in bytes
	 */
	public ChunkSetStatistic(String name, long shallowOnHeap, long shallowOffHeap) {
		super(name, shallowOnHeap, shallowOffHeap);
	}

	@Override
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		// Overridden so the visitor's ChunkSetStatistic overload is chosen, not the
		// CompositeMemoryStatistic one.
		return visitor.visit(this);
	}

}
