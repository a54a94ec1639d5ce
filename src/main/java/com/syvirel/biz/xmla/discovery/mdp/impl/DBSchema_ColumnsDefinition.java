package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DBSCHEMA_COLUMNS schema rowset: returns the columns of the tables.
 */
public class DBSchema_ColumnsDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 727652273417232619L;

	/** Name of the rowset */
	public static final String NAME = "DBSCHEMA_COLUMNS";

	/**
	 * Only TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME and COLUMN_NAME are flagged Restriction.Yes, so
	 * these four are the filterable columns of this rowset.
	 */
	public static final RowsetColumn TABLE_CATALOG = new RowsetColumn("TABLE_CATALOG", XmlaTypes.String, Restriction.Yes, Optional.Yes, "table catalog");

	public static final RowsetColumn TABLE_SCHEMA = new RowsetColumn("TABLE_SCHEMA", XmlaTypes.String, Restriction.Yes, Optional.Yes, "table schema");

	public static final RowsetColumn TABLE_NAME = new RowsetColumn("TABLE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "table name");

	public static final RowsetColumn COLUMN_NAME = new RowsetColumn("COLUMN_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "column name");

	public static final RowsetColumn COLUMN_GUID = new RowsetColumn("COLUMN_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "column guid");

	public static final RowsetColumn COLUMN_PROPID = new RowsetColumn("COLUMN_PROPID", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "column propid");

	/**
	 * ORDINAL_POSITION, COLUMN_FLAGS, IS_NULLABLE and DATA_TYPE are Optional.No, like the two name
	 * columns, so every row must carry them.
	 */
	public static final RowsetColumn ORDINAL_POSITION = new RowsetColumn("ORDINAL_POSITION", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "ordinal position");

	public static final RowsetColumn COLUMN_HASDEFAULT = new RowsetColumn("COLUMN_HASDEFAULT", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "column hasdefault");

	public static final RowsetColumn COLUMN_DEFAULT = new RowsetColumn("COLUMN_DEFAULT", XmlaTypes.String, Restriction.No, Optional.Yes, "column default");

	public static final RowsetColumn COLUMN_FLAGS = new RowsetColumn("COLUMN_FLAGS", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "column flags");

	public static final RowsetColumn IS_NULLABLE = new RowsetColumn("IS_NULLABLE", XmlaTypes.Boolean, Restriction.No, Optional.No, "is nullable");

	public static final RowsetColumn DATA_TYPE = new RowsetColumn("DATA_TYPE", XmlaTypes.UnsignedShort, Restriction.No, Optional.No, "data type");

	public static final RowsetColumn TYPE_GUID = new RowsetColumn("TYPE_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "type guid");

	public static final RowsetColumn CHARACTER_MAXIMUM_LENGTH = new RowsetColumn("CHARACTER_MAXIMUM_LENGTH", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "character maximum length");

	public static final RowsetColumn CHARACTER_OCTET_LENGTH = new RowsetColumn("CHARACTER_OCTET_LENGTH", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "character octet length");

	/**
	 * Precision is unsigned but NUMERIC_SCALE below is a signed Short, so a negative scale stays
	 * representable.
	 */
	public static final RowsetColumn NUMERIC_PRECISION = new RowsetColumn("NUMERIC_PRECISION", XmlaTypes.UnsignedShort, Restriction.No, Optional.Yes, "numeric precision");

	public static final RowsetColumn NUMERIC_SCALE = new RowsetColumn("NUMERIC_SCALE", XmlaTypes.Short, Restriction.No, Optional.Yes, "numeric scale");

	public static final RowsetColumn DATETIME_PRECISION = new RowsetColumn("DATETIME_PRECISION", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "datetime precision");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	/** Constructor */
	public DBSchema_ColumnsDefinition() {
		// Columns are passed in declaration order; keep the two in step when adding one. Unlike
		// the catalogs and actions definitions, this constructor sets neither catalogNameColumn
		// nor sortColumns, so the base defaults apply.
		super(NAME, "C8B52214-5CF3-11CE-ADE5-00AA0044773D", "Returns the columns of the tables.",
				TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, COLUMN_GUID, COLUMN_PROPID, ORDINAL_POSITION, COLUMN_HASDEFAULT, COLUMN_DEFAULT, COLUMN_FLAGS, IS_NULLABLE, DATA_TYPE, TYPE_GUID, CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION, DESCRIPTION);
	}

}
