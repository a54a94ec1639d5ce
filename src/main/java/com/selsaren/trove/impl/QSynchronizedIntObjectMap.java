package com.selsaren.trove.impl;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.impl.sync.TSynchronizedIntObjectMap;

/**
 * Synchronized view of a {@link TIntObjectMap} that gives access to the map it wraps.
 *
 * @param <V> the value type
 */
public class QSynchronizedIntObjectMap<V> extends TSynchronizedIntObjectMap<V> {

	private static final long serialVersionUID = 1L;

	/** The wrapped map */
	protected final TIntObjectMap<V> underlying;

	/**
	 * @param map the map to wrap
	 */
	public QSynchronizedIntObjectMap(TIntObjectMap<V> map) {
		super(map);
		// Calls through the returned map take no lock of this view, so concurrent use of it must
		// be guarded by the caller.
		this.underlying = map;
	}

	/**
	 * @return the wrapped map, which is not synchronized
	 */
	public TIntObjectMap<V> getUnderlying() {
		return underlying;
	}

}
