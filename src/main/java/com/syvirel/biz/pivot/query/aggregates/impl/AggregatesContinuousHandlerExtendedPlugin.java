package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.VariableExtendedPlugin;

/**
 * Extended plug-in of {@link IAggregatesContinuousHandler}. The plug-in registry is used to register
 * continuous handlers and then search for concrete handlers from a key. The registered handlers are:
 * <ul>
 * 	<li>{@link StoredMeasureHandler} (key "STORED")</li>
 * </ul>
 */
@SuppressWarnings("rawtypes")
@QuartetExtendedPlugin(intf = IAggregatesContinuousHandler.class, description = "")
public class AggregatesContinuousHandlerExtendedPlugin extends VariableExtendedPlugin<IAggregatesContinuousHandler> {

	/** serialVersionUID */
	private static final long serialVersionUID = 2129745219928908057L;

	/**
	 * Constructor
	 */
	public AggregatesContinuousHandlerExtendedPlugin() {
		// "STORED" is the key that measures list among their continuous query handler keys.
		// getOrCreateHandler looks the handler up in this plug-in by that key.
		add("STORED", "Stored measure continuous aggregates handler",
				StoredMeasureHandler.class);
	}
}
