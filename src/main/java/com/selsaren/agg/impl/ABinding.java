package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * Base of the bindings: a source, a destination, and the mapped operations done pair by pair.
 */
public abstract class ABinding implements IAggregationBinding {

	/** The source */
	protected final IArrayReader source;

	/** The destination */
	protected final IArrayWriter destination;

	/**
	 * @param source the source
	 * @param destination the destination
	 */
	protected ABinding(IArrayReader source, IArrayWriter destination) {
		this.source = source;
		this.destination = destination;
	}

	@Override
	public void copy(int[] mapping, int length) {
		for (int i = 0; i < length; ++i) {
			// Pair i sits at 2i and 2i+1, so length counts pairs and mapping needs 2 * length
			// entries: pair 3 reads mapping[6] and mapping[7].
			copy(mapping[i << 1], mapping[(i << 1) + 1]);
		}
	}

	@Override
	public void aggregate(int[] mapping, int length) {
		for (int i = 0; i < length; ++i) {
			aggregate(mapping[i << 1], mapping[(i << 1) + 1]);
		}
	}
}
