package com.selsaren.multiversion;

/**
 * The operations that make new versions.
 */
public interface IMultiVersionOperations {

	/**
	 * Commits the changes made since the last version into a new version of the given epoch.
	 *
	 * @param epoch the epoch of the new version
	 * @return the new version
	 */
	IVersion commit(IEpoch epoch);

	/**
	 * Drops the changes made since the last version.
	 */
	void rollback();

}
