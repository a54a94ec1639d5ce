package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_MEASUREGROUPS schema rowset: returns the measure groups of the cubes.
 */
public class MDSchema_MeasureGroupsDefinition extends ARowsetDefinition {

	/**
	 * Fixed serialization id; changing it makes instances serialized with the current value
	 * unreadable.
	 */
	private static final long serialVersionUID = 456961680338903372L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_MEASUREGROUPS";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn MEASUREGROUP_NAME = new RowsetColumn("MEASUREGROUP_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "measuregroup name");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn IS_WRITE_ENABLED = new RowsetColumn("IS_WRITE_ENABLED", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is write enabled");

	public static final RowsetColumn CREATED_ON = new RowsetColumn("CREATED_ON", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "created on");

	public static final RowsetColumn LAST_SCHEMA_UPDATE = new RowsetColumn("LAST_SCHEMA_UPDATE", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "last schema update");

	/**
	 * Unlike DESCRIPTION and the two timestamps, the caption is Optional.No, and it is not a
	 * restriction column.
	 */
	public static final RowsetColumn MEASUREGROUP_CAPTION = new RowsetColumn("MEASUREGROUP_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "measuregroup caption");

	/** Constructor */
	public MDSchema_MeasureGroupsDefinition() {
		// Passes null where the other MDSCHEMA definitions pass an identifier string; the nine
		// columns follow in declaration order.
		super(NAME, null, "Returns the measure groups of the cubes.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, MEASUREGROUP_NAME, DESCRIPTION, IS_WRITE_ENABLED, CREATED_ON, LAST_SCHEMA_UPDATE, MEASUREGROUP_CAPTION);
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		// Only CATALOG_NAME is listed as a sort column, not the cube or measure group name.
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
