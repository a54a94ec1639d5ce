package com.syvirel.biz.pivot.cube.formatter;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.fwk.types.IPluginValue;

/**
 * Factory for {@link ICubeFormatter}.
 * 
 */
public interface ICubeFormatterFactory extends IPluginValue {

	/**
	 * Creates new instance of {@link ICubeFormatter}.
	 * 
	 * @param name
	 *            name of the cube formatter to instantiate.
	 * @param context
	 *            the context of the request to format.
	 * @return The {@link ICubeFormatter} instance associated to the name.
	 */
	ICubeFormatter create(String name, IMdxContext context);

	/**
	 * Stops this factory.
	 */
	void stop();

}
