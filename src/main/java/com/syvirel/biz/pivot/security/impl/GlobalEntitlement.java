package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.security.IGlobalEntitlement;

import java.util.List;

/**
 * Default concrete extension of {@link AEntitlement} that specifies that the given contextValues are assigned
 * to all the {@link IMultiVersionActivePivot}s.
 *
 */
public class GlobalEntitlement extends AEntitlement implements IGlobalEntitlement {

	/** serialVersionUID */
	private static final long serialVersionUID = 9132184760429603646L;

	/**
	 * Public no-arg constructor
	 */
	public GlobalEntitlement() {
		// The no-arg constructor lets deserialization create an empty global entitlement.
		super();
	}

	/**
	 * Public constructor
	 * @param values the list of global context-values.
	 */
	public GlobalEntitlement(List<IContextValue> values){
		// The values are handed to AEntitlement; whether they are copied is decided there.
		super(values);
	}
}
