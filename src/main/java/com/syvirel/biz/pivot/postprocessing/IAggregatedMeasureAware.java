package com.syvirel.biz.pivot.postprocessing;

/**
 * 
 * Provides an interface for post processors that needs to know the underlying aggregated measure they are applied on.
 * <p>
 * This is usually useful for the management of the "undo" of the calculation when one the underlying measure it deleted.
 * <p>
 * The {@link #setAggregatedMeasureName(String)} method is called during the initialization of a post processor.
 */
public interface IAggregatedMeasureAware {

	/**
	 * Hook method to set the name of the aggregated measure applied onto 
	 * @param aggregatedMeasureName the name of the aggregated measure applied onto
	 */
	public void setAggregatedMeasureName(String aggregatedMeasureName);
}
