package com.syvirel.biz.pivot.security.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An entitlement containing a list of pivot-level Entitlement and an optional global entitlement.
 */
@XmlRootElement(name = "userEntitlement")
public class UserEntitlement {

	/**
	 * List of {@link PivotEntitlement} (one for each pivot impacted by the Entitlement).
	 */
	protected List<PivotEntitlement> pivotEntitlements;

	/**
	 * global {@link IEntitlement}.
	 */
	protected GlobalEntitlement globalEntitlement;

	/**
	 * Default constructor.
	 */
	public UserEntitlement() {
		// This starts as an empty list, but the setter can later replace it with null, which the
		// provider would then fail on when copying.
		pivotEntitlements = new ArrayList<>();
	}

	public void setPivotEntitlements(final List<PivotEntitlement> pivotEntitlements) {
		this.pivotEntitlements = pivotEntitlements;
	}

	public List<PivotEntitlement> getPivotEntitlements() {
		return pivotEntitlements;
	}

	/**
	 * The global entitlement may stay null, meaning the identifier has only pivot-level
	 * entitlements.
	 */
	public void setGlobalEntitlement(GlobalEntitlement globalEntitlement) {
		this.globalEntitlement = globalEntitlement;
	}

	public GlobalEntitlement getGlobalEntitlement() {
		return globalEntitlement;
	}

}
