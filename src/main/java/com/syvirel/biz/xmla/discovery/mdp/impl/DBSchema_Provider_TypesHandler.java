package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DBSCHEMA_PROVIDER_TYPES' type.
 * This handler returns an empty result.
 *
 */
public class DBSchema_Provider_TypesHandler extends AEmptyPivotDiscoveryHandler {
	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = -4587714417965615234L;

	public DBSchema_Provider_TypesHandler() {
		super("DBSCHEMA_PROVIDER_TYPES");
	}
}
