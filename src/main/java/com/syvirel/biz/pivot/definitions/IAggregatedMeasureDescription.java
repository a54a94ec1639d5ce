package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * Definition of an aggregated measure direct aggregation are handled by the storage provider.
 */
public interface IAggregatedMeasureDescription extends IClone<IAggregatedMeasureDescription>, IMeasureMemberDescription, IPropertiesDefinition {

	/** @return name */
	@Override
	String getName();

	/** @param name */
	@Override
	void setName(String name);

	/**
	 * Stores the field name to aggregate.
	 * 
	 * @param fieldName the fieldName
	 */
	void setFieldName(String fieldName);

	/**
	 * Get the fieldName
	 * 
	 * @return the fieldName
	 */
	String getFieldName();

	/**
	 * Stores the ID of the pre-aggregation associated to the measure for
	 * either pre-processing, advanced table update processing or drillthrough.
	 * 
	 * @param preAggregation the pre-aggregation
	 */
	void setPreProcessedAggregation(String preAggregation);

	/**
	 * Get the pre-aggregation
	 * 
	 * @return the pre-aggregation associated to the measure for pre-processing or advanced table update processing
	 */
	String getPreProcessedAggregation();

	/**
	 * Set whether the swap property is enabled for this aggregated measure.
	 * 
	 * @param swap true if the swap is enabled false otherwise.
	 */
	void setSwap(Boolean swap);

	/**
	 * Get whether the swap property is enabled for this aggregated measure.
	 * 
	 * @return true if the swap is enabled false otherwise.
	 */
	Boolean getSwap();
}
