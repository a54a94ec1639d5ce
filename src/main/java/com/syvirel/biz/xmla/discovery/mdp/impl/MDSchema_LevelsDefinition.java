package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_LEVELS schema rowset: returns the levels of the hierarchies.
 */
public class MDSchema_LevelsDefinition extends ARowsetDefinition {

	/**
	 * Java serialization compares this value. A change prevents loading instances written with the
	 * old one.
	 */
	private static final long serialVersionUID = 644859405946498672L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_LEVELS";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	/**
	 * Twelve columns here are Optional.No: CUBE_NAME, DIMENSION_UNIQUE_NAME,
	 * HIERARCHY_UNIQUE_NAME, LEVEL_NAME, LEVEL_UNIQUE_NAME, LEVEL_CAPTION, LEVEL_NUMBER,
	 * LEVEL_CARDINALITY, LEVEL_TYPE, CUSTOM_ROLLUP_SETTINGS, LEVEL_UNIQUE_SETTINGS and
	 * LEVEL_IS_VISIBLE.
	 */
	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn DIMENSION_UNIQUE_NAME = new RowsetColumn("DIMENSION_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "dimension unique name");

	public static final RowsetColumn HIERARCHY_UNIQUE_NAME = new RowsetColumn("HIERARCHY_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "hierarchy unique name");

	/**
	 * LEVEL_NAME and LEVEL_UNIQUE_NAME are both Restriction.Yes, so each can be restricted on its
	 * own.
	 */
	public static final RowsetColumn LEVEL_NAME = new RowsetColumn("LEVEL_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "level name");

	public static final RowsetColumn LEVEL_UNIQUE_NAME = new RowsetColumn("LEVEL_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "level unique name");

	public static final RowsetColumn LEVEL_GUID = new RowsetColumn("LEVEL_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "level guid");

	public static final RowsetColumn LEVEL_CAPTION = new RowsetColumn("LEVEL_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "level caption");

	public static final RowsetColumn LEVEL_NUMBER = new RowsetColumn("LEVEL_NUMBER", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "level number");

	public static final RowsetColumn LEVEL_CARDINALITY = new RowsetColumn("LEVEL_CARDINALITY", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "level cardinality");

	public static final RowsetColumn LEVEL_TYPE = new RowsetColumn("LEVEL_TYPE", XmlaTypes.Integer, Restriction.No, Optional.No, "level type");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn CUSTOM_ROLLUP_SETTINGS = new RowsetColumn("CUSTOM_ROLLUP_SETTINGS", XmlaTypes.Integer, Restriction.No, Optional.No, "custom rollup settings");

	public static final RowsetColumn LEVEL_UNIQUE_SETTINGS = new RowsetColumn("LEVEL_UNIQUE_SETTINGS", XmlaTypes.Integer, Restriction.No, Optional.No, "level unique settings");

	public static final RowsetColumn LEVEL_IS_VISIBLE = new RowsetColumn("LEVEL_IS_VISIBLE", XmlaTypes.Boolean, Restriction.No, Optional.No, "level is visible");

	public static final RowsetColumn LEVEL_ORDERING_PROPERTY = new RowsetColumn("LEVEL_ORDERING_PROPERTY", XmlaTypes.String, Restriction.No, Optional.Yes, "level ordering property");

	public static final RowsetColumn LEVEL_DBTYPE = new RowsetColumn("LEVEL_DBTYPE", XmlaTypes.Integer, Restriction.No, Optional.Yes, "level dbtype");

	public static final RowsetColumn LEVEL_MASTER_UNIQUE_NAME = new RowsetColumn("LEVEL_MASTER_UNIQUE_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "level master unique name");

	/**
	 * The three *_SQL_COLUMN_NAME columns are all String, Restriction.No and Optional.Yes.
	 */
	public static final RowsetColumn LEVEL_NAME_SQL_COLUMN_NAME = new RowsetColumn("LEVEL_NAME_SQL_COLUMN_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "level name sql column name");

	public static final RowsetColumn LEVEL_KEY_SQL_COLUMN_NAME = new RowsetColumn("LEVEL_KEY_SQL_COLUMN_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "level key sql column name");

	public static final RowsetColumn LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME = new RowsetColumn("LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "level unique name sql column name");

	public static final RowsetColumn LEVEL_ATTRIBUTE_HIERARCHY_NAME = new RowsetColumn("LEVEL_ATTRIBUTE_HIERARCHY_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "level attribute hierarchy name");

	/**
	 * LEVEL_KEY_CARDINALITY is UnsignedShort, while LEVEL_CARDINALITY above is UnsignedInteger.
	 * The two are declared independently.
	 */
	public static final RowsetColumn LEVEL_KEY_CARDINALITY = new RowsetColumn("LEVEL_KEY_CARDINALITY", XmlaTypes.UnsignedShort, Restriction.No, Optional.Yes, "level key cardinality");

	/**
	 * LEVEL_ORIGIN, CUBE_SOURCE and LEVEL_VISIBILITY are UnsignedShort and Restriction.Yes.
	 */
	public static final RowsetColumn LEVEL_ORIGIN = new RowsetColumn("LEVEL_ORIGIN", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "level origin");

	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	public static final RowsetColumn LEVEL_VISIBILITY = new RowsetColumn("LEVEL_VISIBILITY", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "level visibility");

	/** Constructor */
	public MDSchema_LevelsDefinition() {
		// All 27 columns are passed in declaration order. A column missing from this list is never
		// handed to the parent.
		super(NAME, "C8B522DB-5CF3-11CE-ADE5-00AA0044773D", "Returns the levels of the hierarchies.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, DIMENSION_UNIQUE_NAME, HIERARCHY_UNIQUE_NAME, LEVEL_NAME, LEVEL_UNIQUE_NAME, LEVEL_GUID, LEVEL_CAPTION, LEVEL_NUMBER, LEVEL_CARDINALITY, LEVEL_TYPE, DESCRIPTION, CUSTOM_ROLLUP_SETTINGS, LEVEL_UNIQUE_SETTINGS, LEVEL_IS_VISIBLE, LEVEL_ORDERING_PROPERTY, LEVEL_DBTYPE, LEVEL_MASTER_UNIQUE_NAME, LEVEL_NAME_SQL_COLUMN_NAME, LEVEL_KEY_SQL_COLUMN_NAME, LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME, LEVEL_ATTRIBUTE_HIERARCHY_NAME, LEVEL_KEY_CARDINALITY, LEVEL_ORIGIN, CUBE_SOURCE, LEVEL_VISIBILITY);
		// These are set after super() returns, so they are unset while the parent constructor
		// runs. Sorting lists CATALOG_NAME only.
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
