package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IMonitoredComponent;

/**
 * Monitor of a {@link IContinuousQueryWrapper}.
 *
 */
public abstract class AContinuousQueryMonitor implements IMonitoredComponent {

	/**
	 * The return type is narrowed so the grouper can read per-stream timings without a cast.
	 */
	@Override
	public abstract AContinuousQueryStatistics getStatistics();

	/**
	 * @param stream
	 * @return true if the continuous query wrapper has been registered on this stream
	 */
	public abstract boolean hasRegisteredOnStream(String stream);

	/**
	 * @return a String containing the contextual information of the query
	 */
	public abstract String getQueryInfo();

	/**
	 * @return the MDX query
	 */
	public abstract String getMdx();

	/**
	 *
	 * @return the contextual values
	 */
	public abstract String[] getContextValues();
}
