package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_DIMENSIONS schema rowset: returns the dimensions of the cubes.
 */
public class MDSchema_DimensionsDefinition extends ARowsetDefinition {

	/**
	 * Java serialization checks this value on reading. Altering it breaks loading of instances
	 * written with the previous value.
	 */
	private static final long serialVersionUID = 740576313792868386L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_DIMENSIONS";

	/**
	 * This CATALOG_NAME is a separate object from the one in MDSchema_CubesDefinition, even though
	 * it is built with equal arguments. Editing one leaves the other unchanged.
	 */
	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	/**
	 * Optional.No columns here: CUBE_NAME, DIMENSION_NAME, DIMENSION_UNIQUE_NAME,
	 * DIMENSION_CAPTION, DIMENSION_ORDINAL, DIMENSION_TYPE, DIMENSION_CARDINALITY and
	 * DEFAULT_HIERARCHY.
	 */
	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn DIMENSION_NAME = new RowsetColumn("DIMENSION_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "dimension name");

	public static final RowsetColumn DIMENSION_UNIQUE_NAME = new RowsetColumn("DIMENSION_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "dimension unique name");

	public static final RowsetColumn DIMENSION_GUID = new RowsetColumn("DIMENSION_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "dimension guid");

	public static final RowsetColumn DIMENSION_CAPTION = new RowsetColumn("DIMENSION_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "dimension caption");

	public static final RowsetColumn DIMENSION_ORDINAL = new RowsetColumn("DIMENSION_ORDINAL", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "dimension ordinal");

	public static final RowsetColumn DIMENSION_TYPE = new RowsetColumn("DIMENSION_TYPE", XmlaTypes.Short, Restriction.No, Optional.No, "dimension type");

	public static final RowsetColumn DIMENSION_CARDINALITY = new RowsetColumn("DIMENSION_CARDINALITY", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "dimension cardinality");

	public static final RowsetColumn DEFAULT_HIERARCHY = new RowsetColumn("DEFAULT_HIERARCHY", XmlaTypes.String, Restriction.No, Optional.No, "default hierarchy");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn IS_VIRTUAL = new RowsetColumn("IS_VIRTUAL", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is virtual");

	public static final RowsetColumn IS_READWRITE = new RowsetColumn("IS_READWRITE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is readwrite");

	public static final RowsetColumn DIMENSION_UNIQUE_SETTINGS = new RowsetColumn("DIMENSION_UNIQUE_SETTINGS", XmlaTypes.Integer, Restriction.No, Optional.Yes, "dimension unique settings");

	public static final RowsetColumn DIMENSION_MASTER_UNIQUE_NAME = new RowsetColumn("DIMENSION_MASTER_UNIQUE_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "dimension master unique name");

	public static final RowsetColumn DIMENSION_IS_VISIBLE = new RowsetColumn("DIMENSION_IS_VISIBLE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "dimension is visible");

	/**
	 * CUBE_SOURCE and DIMENSION_VISIBILITY are the two UnsignedShort columns. Both are marked
	 * Restriction.Yes, like the name columns above them.
	 */
	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	public static final RowsetColumn DIMENSION_VISIBILITY = new RowsetColumn("DIMENSION_VISIBILITY", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "dimension visibility");

	/** Constructor */
	public MDSchema_DimensionsDefinition() {
		// The column list must name every static column above. A declared but unlisted column is
		// never handed to the parent.
		super(NAME, "C8B522D9-5CF3-11CE-ADE5-00AA0044773D", "Returns the dimensions of the cubes.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, DIMENSION_NAME, DIMENSION_UNIQUE_NAME, DIMENSION_GUID, DIMENSION_CAPTION, DIMENSION_ORDINAL, DIMENSION_TYPE, DIMENSION_CARDINALITY, DEFAULT_HIERARCHY, DESCRIPTION, IS_VIRTUAL, IS_READWRITE, DIMENSION_UNIQUE_SETTINGS, DIMENSION_MASTER_UNIQUE_NAME, DIMENSION_IS_VISIBLE, CUBE_SOURCE, DIMENSION_VISIBILITY);
		// These are set only after the parent constructor has finished. Only CATALOG_NAME is given
		// as a sort column.
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
