package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_PROPERTIES schema rowset: returns the member and cell properties.
 */
public class MDSchema_PropertiesDefinition extends ARowsetDefinition {

	/**
	 * Fixed serialization id; keep it unchanged so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 71194636611639063L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_PROPERTIES";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	/**
	 * Unlike the other MDSCHEMA definitions, CUBE_NAME is Optional.Yes here, yet it is still set
	 * as the cube column below.
	 */
	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "cube name");

	/**
	 * The dimension, hierarchy, level and member name columns are all Restriction.Yes and
	 * Optional.Yes.
	 */
	public static final RowsetColumn DIMENSION_UNIQUE_NAME = new RowsetColumn("DIMENSION_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "dimension unique name");

	public static final RowsetColumn HIERARCHY_UNIQUE_NAME = new RowsetColumn("HIERARCHY_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "hierarchy unique name");

	public static final RowsetColumn LEVEL_UNIQUE_NAME = new RowsetColumn("LEVEL_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "level unique name");

	public static final RowsetColumn MEMBER_UNIQUE_NAME = new RowsetColumn("MEMBER_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "member unique name");

	public static final RowsetColumn PROPERTY_NAME = new RowsetColumn("PROPERTY_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "property name");

	public static final RowsetColumn PROPERTY_CAPTION = new RowsetColumn("PROPERTY_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "property caption");

	/**
	 * A required Short restriction column; PROPERTY_CONTENT_TYPE below has the same type but is
	 * optional.
	 */
	public static final RowsetColumn PROPERTY_TYPE = new RowsetColumn("PROPERTY_TYPE", XmlaTypes.Short, Restriction.Yes, Optional.No, "property type");

	public static final RowsetColumn DATA_TYPE = new RowsetColumn("DATA_TYPE", XmlaTypes.UnsignedShort, Restriction.No, Optional.No, "data type");

	/**
	 * The two length columns are UnsignedInteger, wider than the UnsignedShort precision column.
	 */
	public static final RowsetColumn CHARACTER_MAXIMUM_LENGTH = new RowsetColumn("CHARACTER_MAXIMUM_LENGTH", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "character maximum length");

	public static final RowsetColumn CHARACTER_OCTET_LENGTH = new RowsetColumn("CHARACTER_OCTET_LENGTH", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "character octet length");

	public static final RowsetColumn NUMERIC_PRECISION = new RowsetColumn("NUMERIC_PRECISION", XmlaTypes.UnsignedShort, Restriction.No, Optional.Yes, "numeric precision");

	public static final RowsetColumn NUMERIC_SCALE = new RowsetColumn("NUMERIC_SCALE", XmlaTypes.Short, Restriction.No, Optional.Yes, "numeric scale");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn PROPERTY_CONTENT_TYPE = new RowsetColumn("PROPERTY_CONTENT_TYPE", XmlaTypes.Short, Restriction.Yes, Optional.Yes, "property content type");

	public static final RowsetColumn SQL_COLUMN_NAME = new RowsetColumn("SQL_COLUMN_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "sql column name");

	public static final RowsetColumn LANGUAGE = new RowsetColumn("LANGUAGE", XmlaTypes.UnsignedShort, Restriction.No, Optional.Yes, "language");

	/**
	 * PROPERTY_ORIGIN, PROPERTY_VISIBILITY and CUBE_SOURCE are optional UnsignedShort
	 * restrictions. LANGUAGE has the same type but is not a restriction.
	 */
	public static final RowsetColumn PROPERTY_ORIGIN = new RowsetColumn("PROPERTY_ORIGIN", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "property origin");

	public static final RowsetColumn PROPERTY_ATTRIBUTE_HIERARCHY_NAME = new RowsetColumn("PROPERTY_ATTRIBUTE_HIERARCHY_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "property attribute hierarchy name");

	/**
	 * Cardinality is typed String, not a number.
	 */
	public static final RowsetColumn PROPERTY_CARDINALITY = new RowsetColumn("PROPERTY_CARDINALITY", XmlaTypes.String, Restriction.No, Optional.Yes, "property cardinality");

	public static final RowsetColumn MIME_TYPE = new RowsetColumn("MIME_TYPE", XmlaTypes.String, Restriction.No, Optional.Yes, "mime type");

	public static final RowsetColumn PROPERTY_IS_VISIBLE = new RowsetColumn("PROPERTY_IS_VISIBLE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "property is visible");

	public static final RowsetColumn PROPERTY_VISIBILITY = new RowsetColumn("PROPERTY_VISIBILITY", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "property visibility");

	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	/** Constructor */
	public MDSchema_PropertiesDefinition() {
		// The 26 columns are passed in declaration order; keep this list and the declarations in
		// step when adding a column.
		super(NAME, "C8B522DD-5CF3-11CE-ADE5-00AA0044773D", "Returns the member and cell properties.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, DIMENSION_UNIQUE_NAME, HIERARCHY_UNIQUE_NAME, LEVEL_UNIQUE_NAME, MEMBER_UNIQUE_NAME, PROPERTY_NAME, PROPERTY_CAPTION, PROPERTY_TYPE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, DESCRIPTION, PROPERTY_CONTENT_TYPE, SQL_COLUMN_NAME, LANGUAGE, PROPERTY_ORIGIN, PROPERTY_ATTRIBUTE_HIERARCHY_NAME, PROPERTY_CARDINALITY, MIME_TYPE, PROPERTY_IS_VISIBLE, PROPERTY_VISIBILITY, CUBE_SOURCE);
		catalogNameColumn = CATALOG_NAME;
		// The cube column handed to the base class is one whose values may be absent, as CUBE_NAME
		// is Optional.Yes in this rowset.
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
