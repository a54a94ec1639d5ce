/*
 * Registers two stream node implementations with the extended-plugin mechanism for IStreamNode,
 * under the MDX and DRILLTHROUGH keys that the stream plugin also registers.
 */
package com.syvirel.tech.streaming.sharing.impl;

import com.syvirel.biz.pivot.streaming.impl.DrillthroughStreamNode;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamNode;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.tech.streaming.sharing.IStreamNode;

/**
 * <p>
 * Extended plugin for {@link com.syvirel.tech.streaming.sharing.IStreamNode}
 */

@QuartetExtendedPlugin(intf = IStreamNode.class, description = "")
public class StreamNodeExtendedPlugin extends ExtendedPlugin<IStreamNode<?, ?>> {

	private static final long serialVersionUID = 2129745219928908057L;

	public StreamNodeExtendedPlugin() {
		super();
		// Only these two keys get a node entry here; the other four stream keys have none.
		add("MDX", "MDX Stream Node", MdxStreamNode.class);
		add("DRILLTHROUGH", "Drillthrough Stream  Node",
				DrillthroughStreamNode.class);
	}
}
