package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_HIERARCHIES schema rowset: returns the hierarchies of the dimensions.
 */
public class MDSchema_HierarchiesDefinition extends ARowsetDefinition {

	/**
	 * Java serialization checks this value on reading. A new value makes instances written under
	 * the old one unreadable.
	 */
	private static final long serialVersionUID = 942697971522697470L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_HIERARCHIES";

	/**
	 * Each definition declares its own column objects. The same wire name can therefore carry
	 * different flags in different rowsets.
	 */
	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn DIMENSION_UNIQUE_NAME = new RowsetColumn("DIMENSION_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "dimension unique name");

	public static final RowsetColumn HIERARCHY_NAME = new RowsetColumn("HIERARCHY_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "hierarchy name");

	public static final RowsetColumn HIERARCHY_UNIQUE_NAME = new RowsetColumn("HIERARCHY_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "hierarchy unique name");

	public static final RowsetColumn HIERARCHY_GUID = new RowsetColumn("HIERARCHY_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "hierarchy guid");

	public static final RowsetColumn HIERARCHY_CAPTION = new RowsetColumn("HIERARCHY_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "hierarchy caption");

	public static final RowsetColumn DIMENSION_TYPE = new RowsetColumn("DIMENSION_TYPE", XmlaTypes.Short, Restriction.No, Optional.No, "dimension type");

	public static final RowsetColumn HIERARCHY_CARDINALITY = new RowsetColumn("HIERARCHY_CARDINALITY", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "hierarchy cardinality");

	public static final RowsetColumn DEFAULT_MEMBER = new RowsetColumn("DEFAULT_MEMBER", XmlaTypes.String, Restriction.No, Optional.Yes, "default member");

	public static final RowsetColumn ALL_MEMBER = new RowsetColumn("ALL_MEMBER", XmlaTypes.String, Restriction.No, Optional.Yes, "all member");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn STRUCTURE = new RowsetColumn("STRUCTURE", XmlaTypes.Short, Restriction.No, Optional.No, "structure");

	/**
	 * IS_VIRTUAL, IS_READWRITE, DIMENSION_UNIQUE_SETTINGS and DIMENSION_IS_VISIBLE are Optional.No
	 * here. The columns with the same names in MDSchema_DimensionsDefinition are Optional.Yes.
	 */
	public static final RowsetColumn IS_VIRTUAL = new RowsetColumn("IS_VIRTUAL", XmlaTypes.Boolean, Restriction.No, Optional.No, "is virtual");

	public static final RowsetColumn IS_READWRITE = new RowsetColumn("IS_READWRITE", XmlaTypes.Boolean, Restriction.No, Optional.No, "is readwrite");

	public static final RowsetColumn DIMENSION_UNIQUE_SETTINGS = new RowsetColumn("DIMENSION_UNIQUE_SETTINGS", XmlaTypes.Integer, Restriction.No, Optional.No, "dimension unique settings");

	public static final RowsetColumn DIMENSION_MASTER_UNIQUE_NAME = new RowsetColumn("DIMENSION_MASTER_UNIQUE_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "dimension master unique name");

	public static final RowsetColumn DIMENSION_IS_VISIBLE = new RowsetColumn("DIMENSION_IS_VISIBLE", XmlaTypes.Boolean, Restriction.No, Optional.No, "dimension is visible");

	public static final RowsetColumn HIERARCHY_ORDINAL = new RowsetColumn("HIERARCHY_ORDINAL", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "hierarchy ordinal");

	public static final RowsetColumn DIMENSION_IS_SHARED = new RowsetColumn("DIMENSION_IS_SHARED", XmlaTypes.Boolean, Restriction.No, Optional.No, "dimension is shared");

	public static final RowsetColumn HIERARCHY_IS_VISIBLE = new RowsetColumn("HIERARCHY_IS_VISIBLE", XmlaTypes.Boolean, Restriction.No, Optional.No, "hierarchy is visible");

	/**
	 * HIERARCHY_ORIGIN, CUBE_SOURCE and HIERARCHY_VISIBILITY are the UnsignedShort columns. All
	 * three are Restriction.Yes.
	 */
	public static final RowsetColumn HIERARCHY_ORIGIN = new RowsetColumn("HIERARCHY_ORIGIN", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "hierarchy origin");

	public static final RowsetColumn HIERARCHY_DISPLAY_FOLDER = new RowsetColumn("HIERARCHY_DISPLAY_FOLDER", XmlaTypes.String, Restriction.No, Optional.Yes, "hierarchy display folder");

	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	public static final RowsetColumn HIERARCHY_VISIBILITY = new RowsetColumn("HIERARCHY_VISIBILITY", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "hierarchy visibility");

	/** Constructor */
	public MDSchema_HierarchiesDefinition() {
		// All 26 columns are listed in declaration order. A column added above must also be added
		// here, or the parent never sees it.
		super(NAME, "C8B522DA-5CF3-11CE-ADE5-00AA0044773D", "Returns the hierarchies of the dimensions.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, DIMENSION_UNIQUE_NAME, HIERARCHY_NAME, HIERARCHY_UNIQUE_NAME, HIERARCHY_GUID, HIERARCHY_CAPTION, DIMENSION_TYPE, HIERARCHY_CARDINALITY, DEFAULT_MEMBER, ALL_MEMBER, DESCRIPTION, STRUCTURE, IS_VIRTUAL, IS_READWRITE, DIMENSION_UNIQUE_SETTINGS, DIMENSION_MASTER_UNIQUE_NAME, DIMENSION_IS_VISIBLE, HIERARCHY_ORDINAL, DIMENSION_IS_SHARED, HIERARCHY_IS_VISIBLE, HIERARCHY_ORIGIN, HIERARCHY_DISPLAY_FOLDER, CUBE_SOURCE, HIERARCHY_VISIBILITY);
		// These are assigned after super() returns, so the parent constructor runs without them.
		// Sorting is by CATALOG_NAME alone.
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
