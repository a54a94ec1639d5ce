package com.syvirel.biz.xmla.discovery.dmp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DMSCHEMA_MINING_MODELS' type.
 * This handler returns an empty result.
 *
 */
public class DMSchema_Mining_ModelsHandler extends AEmptyPivotDiscoveryHandler {

	private static final long serialVersionUID = 476277759631818012L;

	public DMSchema_Mining_ModelsHandler() {
		// The type string is used to look up the rowset definition, so it must match a registered
		// definition name.
		super("DMSCHEMA_MINING_MODELS");
	}

}
