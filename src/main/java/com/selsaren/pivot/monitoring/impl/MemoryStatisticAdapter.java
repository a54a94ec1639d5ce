package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.Collection;

/**
 * Serializable form of a memory statistic: its name, its attributes (each with the type
 * information needed to read it back), its memory (shallow and retained, on and off heap) and its
 * children.
 */
@JsonPropertyOrder({ "name", "shallowOnHeap", "shallowOffHeap", "retainedOnHeap", "retainedOffHeap", "attributes", "children" })
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MemoryStatisticAdapter extends MonitoringStatisticAdapter implements IMemoryStatistic {

	/** The adapted statistic, as a memory statistic */
	protected final IMemoryStatistic memoryStatistic;

	/**
	 * @param statistic the adapted statistic
	 */
	public MemoryStatisticAdapter(IMemoryStatistic statistic) {
		// The same object is held twice, once per type, so the memory getters need no cast.
		super(statistic);
		this.memoryStatistic = statistic;
	}

	@Override
	public Collection<? extends IMemoryStatistic> getChildren() {
		// Children are returned as they are, not wrapped in adapters like those of
		// MonitoringStatisticAdapter.
		return memoryStatistic.getChildren();
	}

	// ALWAYS keeps this value out of the class-level NON_EMPTY filter; the same holds for the
	// three other memory values.
	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getShallowOnHeap() {
		return memoryStatistic.getShallowOnHeap();
	}

	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getShallowOffHeap() {
		return memoryStatistic.getShallowOffHeap();
	}

	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getRetainedOnHeap() {
		return memoryStatistic.getRetainedOnHeap();
	}

	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getRetainedOffHeap() {
		return memoryStatistic.getRetainedOffHeap();
	}

	@Override
	@JsonIgnore
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		// Visiting goes to the adapted statistic; JsonIgnore keeps this method out of the written
		// properties.
		return memoryStatistic.accept(visitor);
	}

	@Override
	public String toString() {
		// Prints the adapted statistic, which is held in the parent class.
		return "MemoryStatisticAdapter [" + statistic + "]";
	}
}
