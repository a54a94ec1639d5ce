package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
*
* Implementation of a {@link IPivotDiscoveryHandler} for the 'DISCOVER_ENUMERATORS' type.
* This handler returns an empty result.
*
 */
public class Discover_EnumeratorsHandler extends AEmptyPivotDiscoveryHandler {
	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 5774559215492512332L;
	/**
	 * This handler always returns an empty DISCOVER_ENUMERATORS rowset.
	 */
	public Discover_EnumeratorsHandler (){
		super("DISCOVER_ENUMERATORS");
	}
}
