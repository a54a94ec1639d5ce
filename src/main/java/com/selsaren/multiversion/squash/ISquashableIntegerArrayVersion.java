package com.selsaren.multiversion.squash;

import com.selsaren.index.IIntegerArrayVersion;
import com.selsaren.multiversion.impl.ATransactionalVersion.Transition;

/**
 * A version of a multi-version integer array that can be squashed.
 */
public interface ISquashableIntegerArrayVersion extends IIntegerArrayVersion, ISquashableVersion<ISquashableIntegerArrayVersion>, IDiscardableVersion {

	/**
	 * @return the link to the version after this one, null for the last
	 */
	Transition<ISquashableIntegerArrayVersion> getTransition();

	/**
	 * Makes this version the oldest one kept.
	 */
	void markAsOldestVersion();

	/**
	 * Takes into this version the values of the last version, and drops the versions after it.
	 */
	void squashAllAfter();

}
