package com.selsaren.multiversion;

/**
 * The head of a branch.
 *
 * @param <V> the type of the versions
 */
public interface IHeadInfo<V extends IVersion> {

	/**
	 * @return the last version committed on the branch
	 */
	V getVersion();

}
