/*
 * Plugin value declared for the ICubeFormatterFactory interface and keyed by MDX_CONTEXT, which
 * builds a cube formatter from an MDX context. create turns each named format string of the
 * context into a formatter for the JVM default locale. It then hands those formatters, the cube
 * name and the context's measure aliases, filed under the measures type, to a CubeFormatter. No
 * state is kept between calls, so each call builds fresh formatters.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.biz.pivot.cube.formatter.impl.ACubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.impl.CubeFormatter;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@QuartetPluginValue(intf = ICubeFormatterFactory.class)
public class MdxCubeFormatterFactory extends PluginValue implements ICubeFormatterFactory {

	/** UID	 */
	private static final long serialVersionUID = 1L;

	/** plugin key */
	public static final String PLUGIN_KEY = "MDX_CONTEXT";

	/**
	 * description and key return the same constant.
	 */
	public String description() {
		return PLUGIN_KEY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.fwk.types.IPluginValue#key()
	 */
	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory#create(java.lang.String, com.syvirel.biz.pivot.context.IMdxContext)
	 */
	@Override
	public ICubeFormatter create(String cubeName, IMdxContext mdxContext) {
		Map<String, IFormatter> formatters = new HashMap<>();
		
		for (Map.Entry<String, String> entry : mdxContext.getFormatters().entrySet()) {
			// The default locale is read on every call, so a change to it affects only formatters
			// created afterwards.
			formatters.put(entry.getKey(), MdxContextUtil.createFormatter(entry.getValue(), Locale.getDefault()));
		}
		
		return new CubeFormatter(Locale.getDefault(),
								 cubeName,
								 Collections.singletonMap(ACubeFormatter.Type.MEASURES.getType(), mdxContext.getMeasureAliases()),
								 formatters);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvirel.fwk.contribution.IPluginLifeCycle#stop()
	 */
	@Override
	public void stop() {
	}

}
