/*
 * Stand-in for an outside licensing library that no package registry serves.
 * It always refuses: no licence check passes and no licence can be loaded.
 */
package com.activeviam.lic.impl;

/**
 * Entry point of the licensing library. Every check is refused.
 */
public final class Licensing {

	private static final ActiveViamLicense LICENSE = new ActiveViamLicense();

	private Licensing() {
	}

	/** @return always false: no valid licence is installed */
	public static boolean checkLicence() {
		return false;
	}

	/** @return the licence description, stating that no valid licence is installed */
	public static ActiveViamLicense getLicense() {
		return LICENSE;
	}

	/**
	 * Refuses to load a licence.
	 *
	 * @param licensePath path of the licence to load
	 * @return the refusal message
	 */
	public static String reload(String licensePath) {
		return "Licence reload refused: " + ActiveViamLicense.NO_LICENCE;
	}

	/** @return an empty array: there is no licence */
	public static byte[] getBinaryLicense() {
		return new byte[0];
	}

}
