package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Memory statistic of a component made of parts, each one described by a child statistic. The
 * retained memory sums the component's own memory and the retained memory of its children.
 */
public class CompositeMemoryStatistic extends BasicMemoryStatistic {

	/** The children */
	protected final List<IMemoryStatistic> children = new ArrayList<>();

	/**
	 * @param name name of the statistic
	 * @param shallowOnHeap heap memory used by the component itself, in bytes
	 * @param shallowOffHeap off-heap memory used by the component itself, in bytes
	 */
	public CompositeMemoryStatistic(String name, long shallowOnHeap, long shallowOffHeap) {
		super(name, shallowOnHeap, shallowOffHeap);
	}

	/**
	 * @param child the statistic of a part of the component
	 */
	public void addChild(IMemoryStatistic child) {
		// Children keep their order and duplicates stay: a child added twice counts twice in the
		// retained sums.
		children.add(child);
	}

	@Override
	public Collection<? extends IMemoryStatistic> getChildren() {
		// This is the live list and is never null, so a composite without children retains only
		// its own memory.
		return children;
	}

	@Override
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		// Without this override, composites would reach the BasicMemoryStatistic overload.
		return visitor.visit(this);
	}

}
