/*
 * Registers TransactionStream as a default IStream implementation under the key TRANSACTION,
 * through the add call in the constructor.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * {@link ExtendedPlugin} that defines default {@link IStream} implementations.
 * 
 *
 */
@QuartetExtendedPlugin (intf = IStream.class, 
			description ="")
public class StreamExtendedPlugin extends ExtendedPlugin<IStream> {

	private static final long serialVersionUID = 2129745219928908057L;

	public StreamExtendedPlugin() {
		super();
		// This key matches the stream key that StoredMeasureHandler returns.
		add("TRANSACTION", "Transaction stream", TransactionStream.class);
	}

}
