package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

/**
 * Interface to find and manipulate measures stored in a dimension
 *
 */
public interface IWriteableMeasuresProvider extends IMeasuresProvider {

	/**
	 * Adds a measure to the provider
	 * 
	 * @param measure the measure to add
	 */
	void addMeasure(IMeasureMember measure);
	
	/**
	 * Adds a post processor to the measure.
	 * 
	 * @param measure the post processed measure
	 * @param postProcessor the post processor to associate
	 */
	void addPostProcessor(IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor);
}
