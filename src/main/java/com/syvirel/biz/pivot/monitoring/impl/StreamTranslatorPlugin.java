package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.monitoring.IStreamTranslator;
import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * Plugin to gather all known {@link IStreamTranslator stream translator}.
 * <p>
 * By default, it contains {@link MdxStreamTranslator}, {@link MdxDrillthroughStreamTranslator},
 * {@link GetAggregatesStreamTranslator} and {@link DrillthroughStreamTranslator}.
 */
@QuartetPlugin(intf=IStreamTranslator.class, description="Stream translator plugin")
public class StreamTranslatorPlugin extends Plugin<IStreamTranslator> {
	/**
	 * Required since the plugin base type is serializable.
	 */
	private static final long serialVersionUID = -2082054138033932155L;

	public StreamTranslatorPlugin() {
		super();

		// Translators are keyed by stream type, and the service looks them up with the type read
		// from the snapshot.
		add(new MdxStreamTranslator());
		add(new MdxDrillthroughStreamTranslator());
		add(new GetAggregatesStreamTranslator());
		add(new DrillthroughStreamTranslator());
	}
}
