package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.fwk.QuartetException;

/**
 * Description of a post processed measured. See {@link IPostProcessor}. 
 * 
 * @param <AggregatedType> the numerical type of the aggregated values used for calculations
 */
public interface IPostProcessedMeasure<AggregatedType> extends IMeasureMember {

	/**
	 * Real initialization of the measure happens asynchronously. Results in the (end of the) call of init method.
	 * 
	 * @param postProcessor the postprocessor that needs to be initialized
	 */
	public void prepareInit(IPostProcessor<?> postProcessor);

	/**
	 * Real initialization of the measure once the measure storage and all measures have been created during the bootstrapping sequence
	 * @throws QuartetException if the initialization fails
	 */
	public void init() throws QuartetException;
	
	/**
	 * create the {@link IPostProcessor} associated to the description
	 * @param context context for the creation of the post-processor
	 * @return the post-processor
	 */
	public IPostProcessor<? extends AggregatedType> createPostProcessor(IPostProcessorCreationContext context);
	
	/**
	 * Returns the type key of the post processor built by createPostProcessor for this measure. It
	 * stays readable before prepareInit and init have run, since real initialization only happens
	 * later in bootstrapping, and so it can be used to describe the measure before that.
	 */
	public String getPostProcessorType();
}
