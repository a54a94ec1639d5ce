package com.syvirel.fwk.security;

/**
 * Gives and sets the security details of the current thread.
 */
public interface ISecurityFacade {

	/** @return the security details of the current thread, or null if it is not authenticated */
	ISecurityDetails snapshotSecurityDetails();

	/**
	 * Authenticates the current thread.
	 *
	 * @param details the security details
	 */
	void setSecurityDetails(ISecurityDetails details);

	/** Removes the authentication of the current thread. */
	void clearSecurityDetails();

}
