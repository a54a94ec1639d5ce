package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Map;

/**
 * Interface for all calculated drillthrough columns.
 * 
 */
public interface ICalculatedDrillthroughColumn extends IDrillthroughColumn, IExtendedPluginValue {

	/**
	 * Setter for the capture set for the computation.
	 * 
	 * @param properties - capture set
	 */
	void setComputeHelper(Map<String, IDrillthroughColumn> properties);
	
	/**
	 * @return the capture set for the computation.
	 */
	Map<String, IDrillthroughColumn> getComputeHelper();
}
