package com.selsaren.multiversion;

/**
 * Multi-versioned data whose storage can be compressed once old versions are gone.
 */
public interface ICompressibleMultiVersion {

	/**
	 * Frees the storage no version uses any more.
	 *
	 * @param destroyOnly true to only free, without moving the data still used
	 */
	void compress(boolean destroyOnly);

	/**
	 * Asks for the timings of the next commits.
	 *
	 * @param topK number of the slowest parts to report
	 * @return a message saying how the timings are reported
	 */
	default String logTimings(int topK) {
		// Default for implementations recording no timings: topK is ignored and later commits are
		// unaffected.
		return "No timings are recorded by " + getClass().getSimpleName() + ".";
	}

}
