package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;

import java.io.Serializable;

/**
 * Base shared by the versions of multi-versioned data, which knows the oldest version kept: from
 * it, the versions are reached in commit order.
 *
 * @param <V> the type of the versions
 */
public abstract class TransactionalBase<V extends IVersion> implements ITransactionalBase, Serializable {

	private static final long serialVersionUID = 1L;

	/** The oldest version kept */
	protected volatile V oldestVersion;

	/**
	 * @return the oldest version kept, null before the first version
	 */
	@SuppressWarnings("unchecked")
	public <T extends V> T getOldestVersion() {
		// Unchecked. The caller picks T, so a wrong type fails only where the caller uses the
		// result.
		return (T) oldestVersion;
	}

	/**
	 * @param oldestVersion the oldest version kept
	 */
	public void setOldestVersion(V oldestVersion) {
		// A volatile write, so readers see the new oldest version without a lock.
		this.oldestVersion = oldestVersion;
	}
}
