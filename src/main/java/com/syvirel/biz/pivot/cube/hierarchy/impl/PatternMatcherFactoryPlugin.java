package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcherFactory;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * This plugin provide capabilities to filter members with case sensitive or case insensitive pattern searching
 *
 *
 */
public class PatternMatcherFactoryPlugin extends Plugin<IPatternMatcherFactory> {

	/** serialVersionUID */
	private static final long serialVersionUID = -1272028854521475995L;

	
	public PatternMatcherFactoryPlugin() {
		super();
		
		// Registers both matcher factories; each one supplies its own key through key().
		this.add(new PatternMatcherFactoryCaseSensitive());
		this.add(new PatternMatcherFactoryCaseInsensitive());
	}
}
