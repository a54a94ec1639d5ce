package com.syvirel.biz.pivot.security;

import com.syvirel.fwk.security.ISecurityDetails;

/**
 * Service used to retrieve {@link ISecurityDetails} of a user.
 * 
 *
 */
public interface IUserDetailsService {
	
	/**
	 * Load user security data by user name
	 * 
	 * @param name user's name
	 * 
	 * @return user associated {@link ISecurityDetails}
	 */
	public ISecurityDetails loadByUserName(String name);

}
