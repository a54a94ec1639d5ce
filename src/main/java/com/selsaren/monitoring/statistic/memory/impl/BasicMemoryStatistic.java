package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory statistic of a component without parts.
 */
public class BasicMemoryStatistic implements IMemoryStatistic {

	/** Name of the statistic */
	protected final String name;

	/** Heap memory used by the component itself, in bytes */
	protected final long shallowOnHeap;

	/** Off-heap memory used by the component itself, in bytes */
	protected final long shallowOffHeap;

	/** Attributes, by name */
	protected final Map<String, IStatisticAttribute> attributes = new LinkedHashMap<>();

	/**
	 * @param name name of the statistic
	 * @param shallowOnHeap heap memory used by the component itself, in bytes
	 * @param shallowOffHeap off-heap memory used by the component itself, in bytes
	 */
	public BasicMemoryStatistic(String name, long shallowOnHeap, long shallowOffHeap) {
		this.name = name;
		this.shallowOnHeap = shallowOnHeap;
		this.shallowOffHeap = shallowOffHeap;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the attributes, by name, which can be modified
	 */
	@Override
	public Map<String, IStatisticAttribute> getAttributes() {
		// This is the live map, so attributes are added through it. Insertion order is kept.
		return attributes;
	}

	@Override
	public Collection<? extends IMemoryStatistic> getChildren() {
		// Null, not an empty collection, marks a leaf, and callers must check for it, as the
		// retained sums do.
		return null;
	}

	@Override
	public long getShallowOnHeap() {
		return shallowOnHeap;
	}

	@Override
	public long getShallowOffHeap() {
		return shallowOffHeap;
	}

	@Override
	public long getRetainedOnHeap() {
		// This recurses through the whole subtree. For example, shallow 100 with children
		// retaining 30 and 20 gives 150.
		long total = getShallowOnHeap();
		final Collection<? extends IMemoryStatistic> children = getChildren();
		if (children != null) {
			for (IMemoryStatistic child : children) {
				total += child.getRetainedOnHeap();
			}
		}
		return total;
	}

	@Override
	public long getRetainedOffHeap() {
		// Same walk as the heap sum, over off-heap sizes.
		long total = getShallowOffHeap();
		final Collection<? extends IMemoryStatistic> children = getChildren();
		if (children != null) {
			for (IMemoryStatistic child : children) {
				total += child.getRetainedOffHeap();
			}
		}
		return total;
	}

	@Override
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		// Each subclass overrides accept so the overload for its own class is chosen.
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		// The retained sizes printed here walk the whole subtree.
		return getClass().getSimpleName() + " [name=" + name + ", onHeap=" + getRetainedOnHeap() + ", offHeap=" + getRetainedOffHeap() + "]";
	}

}
