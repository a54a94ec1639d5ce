package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.IVersion;

import java.io.Serializable;

/**
 * Base of the multi-versioned data: the version committed last.
 *
 * @param <V> the type of the versions
 */
public abstract class AMultiVersion<V extends IVersion> implements IMultiVersion, Serializable {

	private static final long serialVersionUID = 1L;

	/** The version committed last */
	protected volatile V latest;

	@Override
	public V getMostRecentVersion() {
		// The field is volatile, so a reader sees the version set last without taking a lock.
		return latest;
	}

	/**
	 * @param latest the version committed last
	 */
	protected void setLatest(V latest) {
		this.latest = latest;
	}
}
