package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

import java.io.Serializable;

/**
 * Base of the versions: the epoch.
 */
public abstract class AVersion implements IVersion, Serializable {

	private static final long serialVersionUID = 1L;

	/** The epoch */
	protected final IEpoch epoch;

	/**
	 * @param epoch the epoch
	 */
	protected AVersion(IEpoch epoch) {
		this.epoch = epoch;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public long getEpochId() {
		// Needs a non-null epoch, as does toString.
		return epoch.getId();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [epoch=" + epoch.getId() + ", branch=" + epoch.getBranch() + "]";
	}
}
