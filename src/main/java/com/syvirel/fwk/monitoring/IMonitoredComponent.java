package com.syvirel.fwk.monitoring;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.syvirel.fwk.IProperty;

/**
 * A component exposed to monitoring: its statistics, attributes, operations and monitored
 * children.
 */
public interface IMonitoredComponent {

	/** @return the statistics of the component, or null if it has none */
	IStatistics getStatistics();

	/** @return the attributes of the component, read on it by each property */
	default List<IProperty> getAvailableAttributes() {
		// These defaults expose nothing, so a component shows only its statistics unless it
		// overrides them.
		return Collections.emptyList();
	}

	/** @return the operations of the component */
	default List<IOperationInfo> getAvailableOperations() {
		return Collections.emptyList();
	}

	/** @return the monitored children of the component, by name */
	default Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return Collections.emptyMap();
	}

}
