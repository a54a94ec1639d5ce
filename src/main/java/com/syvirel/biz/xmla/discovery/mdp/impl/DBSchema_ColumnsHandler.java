package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DBSCHEMA_COLUMNS' type.
 * This handler returns an empty result.
 *
 */
public class DBSchema_ColumnsHandler extends AEmptyPivotDiscoveryHandler {

	private static final long serialVersionUID = -1932346564969946499L;

	public DBSchema_ColumnsHandler() {
		super("DBSCHEMA_COLUMNS");
	}
}
