package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_ACTIONS schema rowset: returns the actions of the cubes.
 */
public class MDSchema_ActionsDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 313944083073266475L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_ACTIONS";

	/**
	 * Catalog and schema may be absent from a row but can still be used as restrictions.
	 */
	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn ACTION_NAME = new RowsetColumn("ACTION_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "action name");

	public static final RowsetColumn ACTION_TYPE = new RowsetColumn("ACTION_TYPE", XmlaTypes.Integer, Restriction.Yes, Optional.Yes, "action type");

	/**
	 * COORDINATE and COORDINATE_TYPE are both required and restrictable, so every action row is
	 * tied to a coordinate.
	 */
	public static final RowsetColumn COORDINATE = new RowsetColumn("COORDINATE", XmlaTypes.String, Restriction.Yes, Optional.No, "coordinate");

	public static final RowsetColumn COORDINATE_TYPE = new RowsetColumn("COORDINATE_TYPE", XmlaTypes.Integer, Restriction.Yes, Optional.No, "coordinate type");

	/**
	 * ACTION_CAPTION is required, though it cannot be used to filter.
	 */
	public static final RowsetColumn ACTION_CAPTION = new RowsetColumn("ACTION_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "action caption");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn CONTENT = new RowsetColumn("CONTENT", XmlaTypes.String, Restriction.No, Optional.Yes, "content");

	public static final RowsetColumn APPLICATION = new RowsetColumn("APPLICATION", XmlaTypes.String, Restriction.No, Optional.Yes, "application");

	public static final RowsetColumn INVOCATION = new RowsetColumn("INVOCATION", XmlaTypes.Integer, Restriction.Yes, Optional.Yes, "invocation");

	/** Constructor */
	public MDSchema_ActionsDefinition() {
		super(NAME, "A07CCD08-8148-11D0-87BB-00C04FC33942", "Returns the actions of the cubes.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, ACTION_NAME, ACTION_TYPE, COORDINATE, COORDINATE_TYPE, ACTION_CAPTION, DESCRIPTION, CONTENT, APPLICATION, INVOCATION);
		// Both the catalog and the cube columns are named here, unlike DBSCHEMA_CATALOGS, which
		// names only the catalog.
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		// Sorting is on CATALOG_NAME only, not on the cube name as well.
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
