package com.selsaren.multiversion;

/**
 * The changes made to multi-versioned data before they are committed into a new version.
 */
public interface ITransaction {

	/**
	 * @return true when nothing was changed
	 */
	boolean isEmpty();

	/**
	 * First step of a commit: prepares the changes without making them visible.
	 *
	 * @param epoch the epoch of the new version
	 */
	void prepareCommit(IEpoch epoch);

	/**
	 * Second step of a commit: applies the changes.
	 *
	 * @param epoch the epoch of the new version
	 */
	void commit(IEpoch epoch);

	/**
	 * Drops the changes.
	 */
	void rollback();

}
