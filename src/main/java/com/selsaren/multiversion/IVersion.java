package com.selsaren.multiversion;

/**
 * A version: an immutable view of some data at one epoch.
 */
public interface IVersion {

	/**
	 * @return the epoch of the version
	 */
	IEpoch getEpoch();

	/**
	 * @return the id of the epoch of the version
	 */
	long getEpochId();

}
