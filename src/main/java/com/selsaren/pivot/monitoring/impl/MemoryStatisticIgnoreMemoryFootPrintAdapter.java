package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * Serializable form of a memory statistic that holds children: its retained memory is left out,
 * since it is the sum of its own memory and that of its children and is computed again when
 * read back.
 */
public class MemoryStatisticIgnoreMemoryFootPrintAdapter extends MemoryStatisticAdapter {

	/**
	 * @param statistic the adapted statistic
	 */
	public MemoryStatisticIgnoreMemoryFootPrintAdapter(IMemoryStatistic statistic) {
		super(statistic);
	}

	/**
	 * Overridden only to add JsonIgnore, which also overrides the ALWAYS include of the parent;
	 * the value is unchanged.
	 */
	@Override
	@JsonIgnore
	public long getRetainedOnHeap() {
		return super.getRetainedOnHeap();
	}

	@Override
	@JsonIgnore
	public long getRetainedOffHeap() {
		return super.getRetainedOffHeap();
	}
}
