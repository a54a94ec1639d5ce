/*
 * Plugin factory for ICubeFormatterFactory under the key "NO_FORMATTER". Each create call ignores
 * the MDX context, so measure aliases and context formatters have no effect, and returns a fresh
 * IdentityCubeFormatter for the cube name.
 */
package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Factory for {@link IdentityCubeFormatter}
 * 
 *
 */
@QuartetPluginValue(intf=ICubeFormatterFactory.class)
public class IdentityCubeFormatterFactory extends PluginValue implements ICubeFormatterFactory {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "NO_FORMATTER";

	@Override
	public String description() {
		return PLUGIN_KEY;
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}


	@Override
	public ICubeFormatter create(String cubeName, IMdxContext mdxContext) {
		return new IdentityCubeFormatter(cubeName);
	}

	/**
	 * The factory holds no state beyond its constant key, so there is nothing to release.
	 */
	@Override
	public void stop() {
		// Nothing to do
	}
	

}
