/*
 * Registers six stream implementations with the framework's extended-plugin mechanism for the
 * IStream interface, each under an uppercase string key with a readable label. The annotation ties
 * the class to that interface, and all entries are added in the no-argument constructor once the
 * superclass constructor has run.
 */
package com.syvirel.tech.streaming.impl;

import com.syvirel.biz.pivot.streaming.impl.DrillthroughStream;
import com.syvirel.biz.pivot.streaming.impl.GetAggregatesStream;
import com.syvirel.biz.pivot.streaming.impl.MapDrillthroughStream;
import com.syvirel.biz.pivot.streaming.impl.MapGetAggregatesStream;
import com.syvirel.biz.pivot.streaming.impl.MdxDrillthroughStream;
import com.syvirel.biz.pivot.streaming.impl.MdxStream;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.tech.streaming.IStream;

/**
 * <p>
 * Extended plugin for {@link com.syvirel.tech.streaming.IStream}
 */

@QuartetExtendedPlugin(intf = IStream.class, description = "")
public class StreamExtendedPlugin extends ExtendedPlugin<IStream<?>> {

	private static final long serialVersionUID = 2129745219928908057L;

	public StreamExtendedPlugin() {
		super();
		// Arguments are the key, a descriptive label and the implementing class, in that order.
		add("MDX", "MDX Stream", MdxStream.class);
		add("DRILLTHROUGH", "Drillthrough Stream",
				DrillthroughStream.class);
		add("GET_AGGREGATES", "Get Aggregates Stream",
				GetAggregatesStream.class);
		add("MAP_GET_AGGREGATES", "Map Get Aggregates Stream", MapGetAggregatesStream.class);
		add("MAP_DRILLTHROUGH", "Map drillthrough Stream", MapDrillthroughStream.class);
		add("MDX_DRILLTHROUGH", "Drillthrough Mdx Stream", MdxDrillthroughStream.class);
	}
}
