package com.syvirel.biz.pivot;

/**
 * Simple convenience interface to be able to make a distinction between a session and a session provider.
 *
 * @param <SessionType> retrievable session type
 */
public interface ISessionProvider<SessionType> {

	/** @return the session retrieved by this provider */
	SessionType getSession();

}
