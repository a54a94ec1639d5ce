/*
 * Stand-in for an outside licensing library that no package registry serves.
 * It never holds a valid licence: every flag is off and its status says so.
 */
package com.activeviam.lic.impl;

/**
 * The licence as seen by the program. This stand-in describes the absence of any valid licence.
 */
public final class ActiveViamLicense {

	/** Status text reported for the missing licence. */
	static final String NO_LICENCE = "No valid licence is installed";

	ActiveViamLicense() {
	}

	public String getId() {
		return null;
	}

	public String getHostname() {
		return null;
	}

	public String getMac() {
		return null;
	}

	public String getIp() {
		return null;
	}

	public Integer getCpuCount() {
		return 0;
	}

	public String getEnv() {
		return "NONE";
	}

	public long getStartDate() {
		return 0L;
	}

	public long getEndDate() {
		return 0L;
	}

	public String getLicenseStatus() {
		return NO_LICENCE;
	}

	public boolean getActiveUIEnabled() {
		return false;
	}

	public boolean getActiveMonitorlEnabled() {
		return false;
	}

	@Override
	public String toString() {
		return "Licence [status=" + getLicenseStatus() + ", environment=" + getEnv() + "]";
	}

}
