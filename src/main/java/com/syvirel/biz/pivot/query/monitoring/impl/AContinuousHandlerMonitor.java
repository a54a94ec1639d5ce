package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IMonitoredComponent;

/**
 * {@link IContinuousQueryHandler} monitor.
 *
 *
 */
public abstract class AContinuousHandlerMonitor implements IMonitoredComponent {

	/**
	 * Removes the entry with the given index.
	 *
	 * @param i the index of the entry to remove
	 */
	public abstract void removeEntry(int i);

	/** Retrieves the aggregates entries as strings. */
	public abstract String[] getAggregatesEntries();

	/**
	 * The return type is narrowed so the handler grouper can read handler timings without a cast.
	 */
	@Override
	public abstract AContinuousHandlerStatistics getStatistics();
}
