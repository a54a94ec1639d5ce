package com.syvirel.biz.xmla.discovery.tdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DBSCHEMA_SCHEMATA schema rowset: returns the schemas of the catalogs.
 */
public class DBSchema_SchemataDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 596978974692999497L;

	/** Name of the rowset */
	public static final String NAME = "DBSCHEMA_SCHEMATA";

	/**
	 * All three columns are both restrictions and Optional.No.
	 */
	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "schema name");

	public static final RowsetColumn SCHEMA_OWNER = new RowsetColumn("SCHEMA_OWNER", XmlaTypes.String, Restriction.Yes, Optional.No, "schema owner");

	/** Constructor */
	public DBSchema_SchemataDefinition() {
		super(NAME, "C8B52225-5CF3-11CE-ADE5-00AA0044773D", "Returns the schemas of the catalogs.",
				CATALOG_NAME, SCHEMA_NAME, SCHEMA_OWNER);
		// Only a catalog column is set. This rowset has no cube column, so cubeNameColumn keeps
		// whatever value the base class gives it.
		catalogNameColumn = CATALOG_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
