package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_SETS schema rowset: returns the named sets of the cubes.
 */
public class MDSchema_SetsDefinition extends ARowsetDefinition {

	/**
	 * Fixed serialization id; keep it unchanged so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 409929868749959750L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_SETS";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn SET_NAME = new RowsetColumn("SET_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "set name");

	/**
	 * SCOPE is required and a restriction column here, while in the members rowset it is optional
	 * and not a restriction.
	 */
	public static final RowsetColumn SCOPE = new RowsetColumn("SCOPE", XmlaTypes.Integer, Restriction.Yes, Optional.No, "scope");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn EXPRESSION = new RowsetColumn("EXPRESSION", XmlaTypes.String, Restriction.No, Optional.Yes, "expression");

	public static final RowsetColumn DIMENSIONS = new RowsetColumn("DIMENSIONS", XmlaTypes.String, Restriction.No, Optional.Yes, "dimensions");

	/**
	 * SET_CAPTION is optional here, while the captions of measures and measure groups are
	 * Optional.No.
	 */
	public static final RowsetColumn SET_CAPTION = new RowsetColumn("SET_CAPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "set caption");

	public static final RowsetColumn SET_DISPLAY_FOLDER = new RowsetColumn("SET_DISPLAY_FOLDER", XmlaTypes.String, Restriction.No, Optional.Yes, "set display folder");

	public static final RowsetColumn SET_EVALUATION_CONTEXT = new RowsetColumn("SET_EVALUATION_CONTEXT", XmlaTypes.Integer, Restriction.No, Optional.Yes, "set evaluation context");

	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	/**
	 * Declared after CUBE_SOURCE, apart from the other name columns near the top.
	 */
	public static final RowsetColumn HIERARCHY_UNIQUE_NAME = new RowsetColumn("HIERARCHY_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "hierarchy unique name");

	/** Constructor */
	public MDSchema_SetsDefinition() {
		// The 13 columns follow declaration order, so HIERARCHY_UNIQUE_NAME is the last one
		// passed.
		super(NAME, "A07CCD0B-8148-11D0-87BB-00C04FC33942", "Returns the named sets of the cubes.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, SET_NAME, SCOPE, DESCRIPTION, EXPRESSION, DIMENSIONS, SET_CAPTION, SET_DISPLAY_FOLDER, SET_EVALUATION_CONTEXT, CUBE_SOURCE, HIERARCHY_UNIQUE_NAME);
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
