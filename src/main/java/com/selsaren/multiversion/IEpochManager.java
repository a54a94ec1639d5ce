package com.selsaren.multiversion;

import java.util.Map;

/**
 * Manages the epochs of multi-versioned data and the histories of the components that follow
 * them.
 */
public interface IEpochManager {

	/**
	 * @return the histories, by the id of the component that follows them
	 */
	Map<String, IEpochHistory> getHistories();

	/**
	 * Drops a branch and the versions only it uses.
	 *
	 * @param branch the branch
	 */
	void releaseBranch(String branch);

	/**
	 * Forgets the history of a component.
	 *
	 * @param historyId the id of the component
	 */
	void releaseHistory(String historyId);

}
