package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Map;

/**
 * Activable query monitoring traces at {@link Level#INFO} level:
 * <ul>
 * <li>execution plan monitoring traces explain how the planner built
 * the execution plan.</li>
 * <li>timing monitoring traces show the timing of the nodes
 * execution.</li>
 * </ul>
 *
 */
public interface IQueryMonitoring extends IContextValue, Map<String, String>{

	/**
	 * Turns on the traces showing how the planner built the execution plan, logged at INFO level.
	 */
	public void enableExecutionPlanningPrint();

	public void disableExecutionPlanningPrint();

	public void enableExecutionTimingPrint();

	public void disableExecutionTimingPrint();

	/**
	 * True while execution plan traces are enabled.
	 */
	public boolean executionPlanPrint();

	/**
	 * True while node timing traces are enabled.
	 */
	public boolean executionTimingPrint();
}
