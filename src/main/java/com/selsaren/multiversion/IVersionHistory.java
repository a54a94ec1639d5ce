package com.selsaren.multiversion;

/**
 * The versions still kept of multi-versioned data, on each branch.
 *
 * @param <V> the type of the versions
 */
public interface IVersionHistory<V extends IVersion> {

	/** The name of the main branch */
	String MAIN_BRANCH = IEpoch.MASTER_BRANCH_NAME;

	/**
	 * Calls the procedure on the kept versions, from the most recent to the oldest, until it
	 * returns false.
	 *
	 * @param procedure the procedure
	 */
	void forEachVersion(IVersionProcedure<? super V> procedure);

	/**
	 * @param branch a branch, null for the main branch
	 * @param epochId an epoch id
	 * @return the version the branch had at that epoch: the last one committed at or before it
	 * @throws UnknownBranchException when there is no such branch
	 * @throws AbandonedEpochException when that version is no longer kept
	 */
	V getVersion(String branch, long epochId);

}
