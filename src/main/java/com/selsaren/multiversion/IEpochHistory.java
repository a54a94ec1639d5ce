package com.selsaren.multiversion;

/**
 * The epochs a component still uses: an epoch marked is kept (not discarded) until it is
 * unmarked as many times as it was marked.
 */
public interface IEpochHistory {

	/**
	 * @param epochId an epoch id in use
	 */
	void markEpoch(long epochId);

	/**
	 * @param epochId an epoch id no longer used
	 */
	void unmarkEpoch(long epochId);

	/**
	 * @param epochId an epoch id
	 * @return true when the epoch is marked
	 */
	boolean isMarked(long epochId);

}
