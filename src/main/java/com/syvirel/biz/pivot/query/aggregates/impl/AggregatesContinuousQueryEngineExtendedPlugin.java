/*
 * Registers the two continuous aggregate query engine implementations, each under a short key, so
 * that one can later be chosen by key through the extended plug-in registry.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Registry pattern to set the {@link IAggregatesContinuousQueryEngine}
 * running on all query requests.
 */
@QuartetExtendedPlugin(intf = IAggregatesContinuousQueryEngine.class, description = "")
public class AggregatesContinuousQueryEngineExtendedPlugin extends ExtendedPlugin<IAggregatesContinuousQueryEngine> {

	/** serialVersionUID */
	private static final long serialVersionUID = 2129745219928908057L;

	/**
	 * Constructor
	 */
	public AggregatesContinuousQueryEngineExtendedPlugin() {
		// The key string is what lookups pass, so renaming it breaks any setting that refers to
		// "SYNC".
		add("SYNC", "Synchronous continuous query engine",
				SynchronousAggregatesContinuousQueryEngine.class);
		// Each add call pairs a key, a description and the implementing class.
		add("CONFLATE", "Conflating continuous query engine",
				ConflatingAggregatesContinuousQueryEngine.class);
	}
}
