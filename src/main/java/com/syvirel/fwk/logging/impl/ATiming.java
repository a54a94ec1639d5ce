package com.syvirel.fwk.logging.impl;

import java.util.Map;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.types.IFactory;

/**
 * Base of the timing records of queries: what ran, for whom, at which epoch, and how long.
 */
public abstract class ATiming {

	/** Type of the timed query */
	protected String type;

	/** True for a continuous (real time) query */
	protected boolean realtime;

	/** The user who ran the query */
	protected String user;

	/** The epoch the query ran on */
	protected long epochId;

	/** Free details of the query */
	protected Map<String, Object> details;

	/**
	 * @param pivot the queried pivot
	 * @return the name of the user authenticated on the current thread, or null
	 */
	public static String extractUsername(Object pivot) {
		// Security is optional: without a registered factory there is no user, and null is
		// returned.
		final IFactory<? extends ISecurityFacade> factory = Registry.getRegistry().getTypeFactory(ISecurityFacade.class);
		if (factory == null) {
			return null;
		}
		// A new facade is created on each call. The snapshot is that of the current thread, so
		// this must run on the thread of the query.
		final ISecurityDetails details = factory.create().snapshotSecurityDetails();
		return details == null ? null : details.getUserName();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRealtime() {
		return realtime;
	}

	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getEpochId() {
		return epochId;
	}

	public void setEpochId(long epochId) {
		this.epochId = epochId;
	}

	public Map<String, Object> getDetails() {
		return details;
	}

	public void setDetails(Map<String, Object> details) {
		this.details = details;
	}

}
