package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_MEASURES schema rowset: returns the measures of the cubes.
 */
public class MDSchema_MeasuresDefinition extends ARowsetDefinition {

	/**
	 * Fixed serialization id; keep it unchanged so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 573416397938366815L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_MEASURES";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn MEASURE_NAME = new RowsetColumn("MEASURE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "measure name");

	public static final RowsetColumn MEASURE_UNIQUE_NAME = new RowsetColumn("MEASURE_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "measure unique name");

	public static final RowsetColumn MEASURE_CAPTION = new RowsetColumn("MEASURE_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "measure caption");

	public static final RowsetColumn MEASURE_GUID = new RowsetColumn("MEASURE_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "measure guid");

	public static final RowsetColumn MEASURE_AGGREGATOR = new RowsetColumn("MEASURE_AGGREGATOR", XmlaTypes.Integer, Restriction.No, Optional.No, "measure aggregator");

	public static final RowsetColumn DATA_TYPE = new RowsetColumn("DATA_TYPE", XmlaTypes.UnsignedShort, Restriction.No, Optional.No, "data type");

	public static final RowsetColumn NUMERIC_PRECISION = new RowsetColumn("NUMERIC_PRECISION", XmlaTypes.UnsignedShort, Restriction.No, Optional.No, "numeric precision");

	/**
	 * Scale is typed Short, which is signed, while NUMERIC_PRECISION is UnsignedShort.
	 */
	public static final RowsetColumn NUMERIC_SCALE = new RowsetColumn("NUMERIC_SCALE", XmlaTypes.Short, Restriction.No, Optional.No, "numeric scale");

	public static final RowsetColumn MEASURE_UNITS = new RowsetColumn("MEASURE_UNITS", XmlaTypes.String, Restriction.No, Optional.Yes, "measure units");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn EXPRESSION = new RowsetColumn("EXPRESSION", XmlaTypes.String, Restriction.No, Optional.Yes, "expression");

	public static final RowsetColumn MEASURE_IS_VISIBLE = new RowsetColumn("MEASURE_IS_VISIBLE", XmlaTypes.Boolean, Restriction.No, Optional.No, "measure is visible");

	public static final RowsetColumn LEVELS_LIST = new RowsetColumn("LEVELS_LIST", XmlaTypes.String, Restriction.No, Optional.Yes, "levels list");

	public static final RowsetColumn MEASURE_NAME_SQL_COLUMN_NAME = new RowsetColumn("MEASURE_NAME_SQL_COLUMN_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "measure name sql column name");

	public static final RowsetColumn MEASURE_UNQUALIFIED_CAPTION = new RowsetColumn("MEASURE_UNQUALIFIED_CAPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "measure unqualified caption");

	/**
	 * Declared late, after the caption and folder columns, but it carries Restriction.Yes like the
	 * name columns. It is Optional.Yes here, whereas the measure groups rowset makes it
	 * Optional.No.
	 */
	public static final RowsetColumn MEASUREGROUP_NAME = new RowsetColumn("MEASUREGROUP_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "measuregroup name");

	public static final RowsetColumn MEASURE_DISPLAY_FOLDER = new RowsetColumn("MEASURE_DISPLAY_FOLDER", XmlaTypes.String, Restriction.No, Optional.Yes, "measure display folder");

	public static final RowsetColumn DEFAULT_FORMAT_STRING = new RowsetColumn("DEFAULT_FORMAT_STRING", XmlaTypes.String, Restriction.No, Optional.Yes, "default format string");

	/**
	 * CUBE_SOURCE and MEASURE_VISIBILITY are the only numeric columns in this rowset flagged
	 * Restriction.Yes.
	 */
	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	public static final RowsetColumn MEASURE_VISIBILITY = new RowsetColumn("MEASURE_VISIBILITY", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "measure visibility");

	/** Constructor */
	public MDSchema_MeasuresDefinition() {
		// The 23 columns are passed in declaration order; a column declared above but left out of
		// this list is never handed to the base class.
		super(NAME, "C8B522DC-5CF3-11CE-ADE5-00AA0044773D", "Returns the measures of the cubes.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, MEASURE_NAME, MEASURE_UNIQUE_NAME, MEASURE_CAPTION, MEASURE_GUID, MEASURE_AGGREGATOR, DATA_TYPE, NUMERIC_PRECISION, NUMERIC_SCALE, MEASURE_UNITS, DESCRIPTION, EXPRESSION, MEASURE_IS_VISIBLE, LEVELS_LIST, MEASURE_NAME_SQL_COLUMN_NAME, MEASURE_UNQUALIFIED_CAPTION, MEASUREGROUP_NAME, MEASURE_DISPLAY_FOLDER, DEFAULT_FORMAT_STRING, CUBE_SOURCE, MEASURE_VISIBILITY);
		catalogNameColumn = CATALOG_NAME;
		// Both the catalog and the cube column are named to the base class; the DBSCHEMA
		// definitions set no cube column.
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
