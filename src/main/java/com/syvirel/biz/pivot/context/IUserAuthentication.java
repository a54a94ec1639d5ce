package com.syvirel.biz.pivot.context;

/**
 * Context value that allows to transport credentials from the client side to the datastore for authentication and authorization
 * 
 * 
 *
 */
public interface IUserAuthentication extends IContextValue {
	
	/**
	 * @return the name of the user.
	 */
	public String getName();
	
	/** 
     * {@inheritDoc}
     */
    @Override
    public IUserAuthentication clone();
}
