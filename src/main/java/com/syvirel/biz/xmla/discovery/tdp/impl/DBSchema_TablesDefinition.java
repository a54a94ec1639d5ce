package com.syvirel.biz.xmla.discovery.tdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DBSCHEMA_TABLES schema rowset: returns the tables accessible to the user.
 */
public class DBSchema_TablesDefinition extends ARowsetDefinition {

	/**
	 * Fixed serialization id; keep it unchanged so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 84504690771391068L;

	/** Name of the rowset */
	public static final String NAME = "DBSCHEMA_TABLES";

	/**
	 * The catalog column of this rowset is TABLE_CATALOG, not CATALOG_NAME.
	 */
	public static final RowsetColumn TABLE_CATALOG = new RowsetColumn("TABLE_CATALOG", XmlaTypes.String, Restriction.Yes, Optional.Yes, "table catalog");

	public static final RowsetColumn TABLE_SCHEMA = new RowsetColumn("TABLE_SCHEMA", XmlaTypes.String, Restriction.Yes, Optional.Yes, "table schema");

	public static final RowsetColumn TABLE_NAME = new RowsetColumn("TABLE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "table name");

	public static final RowsetColumn TABLE_TYPE = new RowsetColumn("TABLE_TYPE", XmlaTypes.String, Restriction.Yes, Optional.No, "table type");

	public static final RowsetColumn TABLE_GUID = new RowsetColumn("TABLE_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "table guid");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn TABLE_PROPID = new RowsetColumn("TABLE_PROPID", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "table propid");

	/**
	 * Both timestamps are DateTime columns, optional and not restrictions.
	 */
	public static final RowsetColumn DATE_CREATED = new RowsetColumn("DATE_CREATED", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "date created");

	public static final RowsetColumn DATE_MODIFIED = new RowsetColumn("DATE_MODIFIED", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "date modified");

	/** Constructor */
	public DBSchema_TablesDefinition() {
		// Unlike the other definitions, no catalog, cube or sort column is assigned after super.
		// TABLE_CATALOG is not named as the catalog column.
		super(NAME, "C8B52229-5CF3-11CE-ADE5-00AA0044773D", "Returns the tables accessible to the user.",
				TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, TABLE_GUID, DESCRIPTION, TABLE_PROPID, DATE_CREATED, DATE_MODIFIED);
	}

}
