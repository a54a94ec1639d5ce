/*
 * Gives discovery handlers a base whose row-filling step writes nothing, so the inherited discover
 * returns a rowset with no rows.
 */
package com.syvirel.biz.xmla.discovery.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} that always returns an empty result.
 *
 */
public abstract class AEmptyPivotDiscoveryHandler extends APivotDiscoveryHandler {

	private static final long serialVersionUID = 7239062525921908791L;

	/**
	 * Returned by getType, and so the key under which the base class looks up the rowset
	 * definition.
	 */
	protected final String type;

	public AEmptyPivotDiscoveryHandler(String type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	protected void fillRowSet(IDiscovery request,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube) {
		// Do nothing
	}
}
