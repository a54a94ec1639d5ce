package com.syvirel.fwk.security;

import java.io.Serializable;
import java.util.Set;

/**
 * Who is authenticated: a user name and the authorities granted to it.
 */
public interface ISecurityDetails extends Serializable {

	/** @return the user name */
	String getUserName();

	/** @return the granted authorities (roles) */
	Set<String> getGrantedAuthorities();

}
