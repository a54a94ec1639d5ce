package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

/**
 * Helpers on epochs.
 */
public class EpochUtil {

	private EpochUtil() {
	}

	/**
	 * A what-if version is one that does not belong to the master branch, or shadows another one.
	 *
	 * @param branch the branch of a version
	 * @param shadow true for a shadow version
	 * @return true for a what-if version
	 */
	public static boolean isWhatIf(String branch, boolean shadow) {
		// A null branch counts as master, so it is a what-if only when shadow is true.
		return shadow || (branch != null && !IEpoch.MASTER_BRANCH_NAME.equals(branch));
	}
}
