/*
 * Answers DBSCHEMA_SCHEMATA with one row per catalog handed in by the base class, each row naming
 * the same fixed schema with an empty owner.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.discovery.tdp.impl.DBSchema_SchemataDefinition;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DBSCHEMA_SCHEMATA' type.
 * Writes a single fixed schema for each catalog.
 *
 */
public class DBSchema_SchemataHandler extends APivotDiscoveryHandler{

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = -8224093577937609348L;

	@Override
	protected void fillRowSet(IDiscovery discovery,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube) {

		// Needs a non-null catalog, which the base class supplies only when the rowset definition
		// has a catalog name column.
		writer.write(DBSchema_SchemataDefinition.CATALOG_NAME, catalog.getId());
		// Fixed for every catalog, so three catalogs give three rows with the same schema name.
		writer.write(DBSchema_SchemataDefinition.SCHEMA_NAME, "quartet");
		writer.write(DBSchema_SchemataDefinition.SCHEMA_OWNER, "");
		writer.next();
	}

	@Override
	public String getType() {
		return "DBSCHEMA_SCHEMATA";
	}
}
