/*
 * Exposes execution-plan logging and the range sharing limit of a multi-version pivot as a
 * monitored component. The component publishes one attribute and five operations by name, and each
 * public method hands the call straight to the pivot or to its head version's aggregate provider.
 * No state of its own is kept beyond the pivot reference, so every call reads or changes the
 * pivot's current settings.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Operation Invocation for the query plan behaviour
 *
 */
public class QueryPlanMonitoring implements IMonitoredComponent {

	protected MultiVersionActivePivot multiVersionActivePivot;

	public QueryPlanMonitoring(MultiVersionActivePivot multiVersionActivePivot) {
		this.multiVersionActivePivot = multiVersionActivePivot;
	}

	/**
	 * The attribute's second name, RangeSharingLimit, matches the getRangeSharingLimit and
	 * setRangeSharingLimit pair below.
	 */
	protected  static final List<IProperty> availableAttributes = Arrays.asList(
			new IProperty[] {
					new Property("Range sharing limit", "RangeSharingLimit"),
			});

	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	/**
	 * Built once in the static block and wrapped as unmodifiable, so callers share the list but
	 * cannot change it.
	 */
	protected static final List<IOperationInfo> availableOperations;
	static {
		List<IOperationInfo> _availableOperations = new ArrayList<>();

		_availableOperations.add(new SimpleCallOperationInfo(
				"enableExecutionPlanningPrint",
				"Enable logging for the execution plan"));

		_availableOperations.add(new SimpleCallOperationInfo(
				"disableExecutionPlanningPrint",
				"Disable logging for the execution plan"));

		_availableOperations.add(new SimpleCallOperationInfo(
				"enableExecutionTimingPrint",
				"Enable logging for execution plan timing"));

		_availableOperations.add(new SimpleCallOperationInfo(
				"disableExecutionTimingPrint",
				"Disable logging for execution plan timing"));

		// Unlike the four toggles, this operation declares one int parameter named limit, which
		// matches the signature of setRangeSharingLimit.
		_availableOperations.add(new OperationInfo(
				"setRangeSharingLimit",
				"Set the range sharing limit",
				new String[] {"limit"},
				new Class<?>[] {int.class},
				null));

		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	/**
	 * The four toggles flip flags on the pivot that hasExecutionPlanningPrintEnabled and
	 * hasExecutionTimingPrintEnabled read back.
	 */
	public void enableExecutionPlanningPrint() {
		multiVersionActivePivot.enableExecutionPlanningPrint();
	}

	public void disableExecutionPlanningPrint() {
		multiVersionActivePivot.disableExecutionPlanningPrint();
	}

	public void enableExecutionTimingPrint() {
		multiVersionActivePivot.enableExecutionTimingPrint();
	}

	public void disableExecutionTimingPrint() {
		multiVersionActivePivot.disableExecutionTimingPrint();
	}

	public boolean hasExecutionPlanningPrintEnabled() {
		return multiVersionActivePivot.executionPlanPrint();
	}

	public boolean hasExecutionTimingPrintEnabled() {
		return multiVersionActivePivot.executionTimingPrint();
	}

	public int getRangeSharingLimit() {
		// The limit is resolved through getHead on each call, so it is read from, and in the
		// setter written to, the aggregate provider of whichever version is the head at that
		// moment.
		return multiVersionActivePivot.getHead().getAggregateProvider().getRangeSharingLimit();
	}

	public void setRangeSharingLimit(int limit) {
		multiVersionActivePivot.getHead().getAggregateProvider().setRangeSharingLimit(limit);
	}
}
