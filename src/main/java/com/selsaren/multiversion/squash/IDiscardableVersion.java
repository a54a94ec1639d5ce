package com.selsaren.multiversion.squash;

/**
 * A version that can be discarded: once discarded, reading it fails.
 */
public interface IDiscardableVersion {

	/**
	 * Marks the version as discarded.
	 */
	void markAsDiscarded();

}
