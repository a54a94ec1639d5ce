package com.syvirel.biz.pivot.query.registration;

/**
 * Extension of {@link IRegistration} to cancel the registration of the query
 * on transactions.
 * 
 * 
 */
public interface ICancellableRegistration extends IRegistration {
	
	/**
	 * Cancel the query update. After that, the registration will be unusable and
	 * can be safely unregistered.
	 */
	public void cancel();
}
