/*
 * Answers DBSCHEMA_CATALOGS with one row per catalog the base class hands to fillRowSet; for this
 * request type only, a Catalog property naming an unknown catalog makes the base class pass every
 * catalog instead of none.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DBSCHEMA_CATALOGS' type.
 *
 */
public class DBSchema_CatalogsHandler extends APivotDiscoveryHandler {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 597348328222296770L;

	@Override
	protected void fillRowSet(IDiscovery discovery,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube) {

		writer.write(DBSchema_CatalogsDefinition.CATALOG_NAME, catalog.getId());
		// The catalog id is reused as the description.
		writer.write(DBSchema_CatalogsDefinition.DESCRIPTION, catalog.getId());
		writer.next();
	}

	@Override
	public String getType() {
		return "DBSCHEMA_CATALOGS";
	}

}
