package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Serializable form of a monitoring statistic: its name, its attributes (each with the type
 * information needed to read it back) and its children, adapted the same way.
 */
@JsonPropertyOrder({ "name", "attributes", "children" })
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MonitoringStatisticAdapter implements IMonitoringStatistic {

	/** The adapted statistic */
	protected final IMonitoringStatistic statistic;

	/**
	 * @param statistic the adapted statistic
	 */
	public MonitoringStatisticAdapter(IMonitoringStatistic statistic) {
		this.statistic = statistic;
	}

	@Override
	public String getName() {
		return statistic.getName();
	}

	@Override
	@JsonSerialize(using = MonitoringStatisticMapAttributesSerializer.class)
	public Map<String, IStatisticAttribute> getAttributes() {
		// The custom serializer tags each field name with the type information that readAttributes
		// uses.
		return statistic.getAttributes();
	}

	@Override
	public Collection<? extends IMonitoringStatistic> getChildren() {
		// Null children are returned as null; null or empty, they are then left out by NON_EMPTY.
		final Collection<? extends IMonitoringStatistic> children = statistic.getChildren();
		if (children == null) {
			return null;
		}
		final List<IMonitoringStatistic> adapted = new ArrayList<>(children.size());
		for (IMonitoringStatistic child : children) {
			// Every child is wrapped as a plain MonitoringStatisticAdapter whatever its type, so
			// each child writes only its name, attributes and children.
			adapted.add(new MonitoringStatisticAdapter(child));
		}
		return adapted;
	}

	@Override
	public String toString() {
		return "MonitoringStatisticAdapter [" + statistic + "]";
	}
}
