package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.IActivePivot;

/**
 * Postprocessor factory creation context.
 */
public interface IPostProcessorCreationContext {
	/**
	 * @return the current active pivot
	 */
	IActivePivot getPivot();
	
	/**
	 * @return the measure provider
	 */
	IMeasuresProvider getMeasuresProvider();
	
}
