package com.selsaren.multiversion;

import java.io.Serializable;

/**
 * An epoch: the id of a version, unique and growing across branches, with the branch the version
 * belongs to.
 */
public interface IEpoch extends Serializable {

	/** The name of the main branch */
	String MASTER_BRANCH_NAME = "master";

	/**
	 * @return the id of the epoch
	 */
	long getId();

	/**
	 * @return the branch of the epoch
	 */
	String getBranch();

	/**
	 * @return true for the epoch of a version that only shadows another one and is not to be
	 *         published
	 */
	boolean isShadow();

	/**
	 * @return the time the epoch was created, in milliseconds
	 */
	long getTimestamp();

	/**
	 * @return the name given to the epoch, may be null
	 */
	String getName();

}
