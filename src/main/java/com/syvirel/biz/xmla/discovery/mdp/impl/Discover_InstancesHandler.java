package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DISCOVER_INSTANCES' type.
 * This handler returns an empty result.
 *
 */
public class Discover_InstancesHandler extends AEmptyPivotDiscoveryHandler  {
	/**
	 * Serialization ID
	*/
	private static final long serialVersionUID = 1957333743986746639L;

/**
 * This handler always returns an empty DISCOVER_INSTANCES rowset.
 */
public Discover_InstancesHandler (){
		super("DISCOVER_INSTANCES");
	}
}
