package com.syvirel.fwk.security.impl;

import com.syvirel.fwk.QuartetType;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

/**
 * Security facade keeping the security details of each thread. All instances share the same
 * details per thread.
 */
@QuartetType(intf = ISecurityFacade.class, description = "Security details held per thread")
public class ThreadSecurityFacade implements ISecurityFacade {

	/** The security details of each thread */
	protected static final ThreadLocal<ISecurityDetails> DETAILS = new ThreadLocal<>();

	@Override
	public ISecurityDetails snapshotSecurityDetails() {
		// The ThreadLocal is static, so all facades share it, yet each thread reads only its own
		// details. It is null until set on that thread.
		return DETAILS.get();
	}

	@Override
	public void setSecurityDetails(ISecurityDetails details) {
		DETAILS.set(details);
	}

	@Override
	public void clearSecurityDetails() {
		// remove drops the thread's entry rather than storing null, so pooled threads do not keep
		// it.
		DETAILS.remove();
	}

}
