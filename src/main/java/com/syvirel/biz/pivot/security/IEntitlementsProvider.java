package com.syvirel.biz.pivot.security;

import com.syvirel.fwk.security.ISecurityDetails;

import java.util.List;

/**
 * Gives the entitlements of a user: those of each of the user's roles and of the user.
 */
public interface IEntitlementsProvider {

	/**
	 * @param securityDetail who the user is and the user's roles
	 * @return the entitlements of the user
	 */
	List<IEntitlement> retrieveEntitlements(ISecurityDetails securityDetail);
}
