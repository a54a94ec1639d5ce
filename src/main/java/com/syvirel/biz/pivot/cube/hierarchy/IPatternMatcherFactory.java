package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Factory to create desired {@link IPatternMatcher} instances.
 * 
 * @see IPatternMatcher 
 */
public interface IPatternMatcherFactory extends IPluginValue {
	
	/**
	 * 
	 * @param pattern to apply
	 * @return new IPatternMatcher instance
	 */
	public IPatternMatcher create(String pattern);

}
