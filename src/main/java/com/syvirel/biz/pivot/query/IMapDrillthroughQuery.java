package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IListQuery;

import java.util.List;

/**
 *
 * Get the rows contributing to a the value of a measure at a certain location.
 * The drillthrough query produces a list of {@link IDrillthroughRow rows}.
 * 
 */
public interface IMapDrillthroughQuery extends IListQuery<IDrillthroughRow>, IMonitoredComponent, IMapQuery<List<IDrillthroughRow>> {
	/** Plugin key */
	public static final String PLUGIN_KEY = "MAP_DRILLTHROUGH";
	
	/**
	 * Return the measure names on which to execute the drill-through request.
	 * 
	 * @return The measure name.
	 */
	public String getMeasure();
	
	/**
	 * Tells the query whether the data should be formatted according to certain rules.
	 * 
	 * @return true if the result needs to be formatted before sent to the client, false otherwise.
	 */
	public boolean getIsFormatted();
	
}
