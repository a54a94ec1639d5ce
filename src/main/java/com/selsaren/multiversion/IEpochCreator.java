package com.selsaren.multiversion;

/**
 * Creates the epochs of new versions, with ids greater than those of all previous epochs.
 */
public interface IEpochCreator {

	/**
	 * @param branch the branch of the new version
	 * @param shadow true for a shadow version
	 * @param timestamp the time of the epoch, in milliseconds
	 * @return the new epoch
	 */
	IEpoch createNewEpoch(String branch, boolean shadow, long timestamp);

}
