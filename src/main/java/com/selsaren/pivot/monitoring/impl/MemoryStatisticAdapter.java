package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.Collection;
import java.util.Map;

/**
 * Serializable form of a memory statistic: its name, its attributes (each with the type
 * information needed to read it back), its memory (shallow and retained, on and off heap) and its
 * children.
 */
@JsonPropertyOrder({ "name", "shallowOnHeap", "shallowOffHeap", "retainedOnHeap", "retainedOffHeap", "attributes", "children" })
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MemoryStatisticAdapter implements IMemoryStatistic {

	/** The adapted statistic */
	protected final IMemoryStatistic statistic;

	/**
	 * @param statistic the adapted statistic
	 */
	public MemoryStatisticAdapter(IMemoryStatistic statistic) {
		this.statistic = statistic;
	}

	@Override
	public String getName() {
		return statistic.getName();
	}

	@Override
	@JsonSerialize(using = MonitoringStatisticMapAttributesSerializer.class)
	public Map<String, IStatisticAttribute> getAttributes() {
		return statistic.getAttributes();
	}

	@Override
	public Collection<? extends IMemoryStatistic> getChildren() {
		return statistic.getChildren();
	}

	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getShallowOnHeap() {
		return statistic.getShallowOnHeap();
	}

	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getShallowOffHeap() {
		return statistic.getShallowOffHeap();
	}

	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getRetainedOnHeap() {
		return statistic.getRetainedOnHeap();
	}

	@Override
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public long getRetainedOffHeap() {
		return statistic.getRetainedOffHeap();
	}

	@Override
	@JsonIgnore
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		return statistic.accept(visitor);
	}

	@Override
	public String toString() {
		return "MemoryStatisticAdapter [" + statistic + "]";
	}
}
