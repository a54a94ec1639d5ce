package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Collection;

/**
 * Extended {@link IContext} for {@link IActivePivot}.
 *
 */
public interface IActivePivotContext extends IContext {
	
	/** Identifier for the ActivePivotContext plugin */
	final static String PLUGIN_KEY = "ActivePivot";
	
	/**
	 * Creates a sub-context filtered to based on a list of measures and a measureProvider
	 * @param queriedMeasures
	 * @param measuresProvider
	 */
	IContextSnapshot computeMeasureFilteredContext(Collection<String> queriedMeasures, IMeasuresProvider measuresProvider);
	
	/**
	 * Compute the scoped user context for the given queried measure set and provided scoped user context.
	 * 
	 * @param queriedMeasures
	 * @param measuresProvider
	 * @param scopedUserContext
	 */
	public IContextSnapshot computeMeasureFilteredContext(Collection<String> queriedMeasures, IMeasuresProvider measuresProvider, IContextSnapshot scopedUserContext);
	
}
