package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DBSCHEMA_CATALOGS schema rowset: returns the catalogs accessible on the server.
 */
public class DBSchema_CatalogsDefinition extends ARowsetDefinition {

	/**
	 * A fixed serialVersionUID keeps serialized definitions readable across builds. Change it only
	 * when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 424194015791975775L;

	/** Name of the rowset */
	public static final String NAME = "DBSCHEMA_CATALOGS";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "catalog name");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn ROLES = new RowsetColumn("ROLES", XmlaTypes.String, Restriction.No, Optional.Yes, "roles");

	public static final RowsetColumn DATE_MODIFIED = new RowsetColumn("DATE_MODIFIED", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "date modified");

	/** Constructor */
	public DBSchema_CatalogsDefinition() {
		// The identifier string passed second is fixed for this rowset. The DISCOVER_* definitions
		// pass null there instead.
		super(NAME, "C8B52211-5CF3-11CE-ADE5-00AA0044773D", "Returns the catalogs accessible on the server.",
				CATALOG_NAME, DESCRIPTION, ROLES, DATE_MODIFIED);
		// Names CATALOG_NAME as the column that holds the catalog of each row.
		catalogNameColumn = CATALOG_NAME;
		// Rows are sorted on CATALOG_NAME alone.
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
