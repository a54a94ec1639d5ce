package com.selsaren.multiversion.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.ABasedVersion;

/**
 * Helpers of the squashing of versions.
 */
public class SquashUtil {

	private SquashUtil() {
	}

	/**
	 * @param bitmap a bitmap
	 * @return the number of bits set
	 */
	public static long countTrue(IBitmap bitmap) {
		// Set bits are counted as a long, so large bitmaps do not overflow an int.
		return bitmap.cardinality();
	}

	/**
	 * @param version a version of a chain
	 * @return the last version of the chain, following the links from the given one
	 */
	@SuppressWarnings("unchecked")
	public static <V extends ABasedVersion<?, ?, ?>> V getHead(V version) {
		ABasedVersion<?, ?, ?> v = version;
		// Follows getNext until a version has none.
		while (v.getNext() != null) {
			v = v.getNext();
		}
		return (V) v;
	}

	/**
	 * @param version a version, may be null
	 * @return its epoch id, -1 for no version
	 */
	public static long getEpoch(IVersion version) {
		// -1 lies below every epoch id of 0 or more, such as that of INITIAL_EPOCH.
		return version == null ? -1L : version.getEpochId();
	}
}
