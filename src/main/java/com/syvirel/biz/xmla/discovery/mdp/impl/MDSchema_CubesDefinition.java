package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_CUBES schema rowset: returns the cubes of the catalogs.
 */
public class MDSchema_CubesDefinition extends ARowsetDefinition {

	/**
	 * Java serialization compares this value when reading an instance back. Changing it makes
	 * forms written under the old value fail to load.
	 */
	private static final long serialVersionUID = 497611701145141679L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_CUBES";

	/**
	 * Each column is built from its wire name, an XmlaTypes type, a Restriction flag, an Optional
	 * flag and a short label. The columns are static, so every instance of this definition shares
	 * the same objects.
	 */
	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	/**
	 * CUBE_NAME and CUBE_TYPE are the only columns here marked Optional.No.
	 */
	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	public static final RowsetColumn CUBE_TYPE = new RowsetColumn("CUBE_TYPE", XmlaTypes.String, Restriction.Yes, Optional.No, "cube type");

	public static final RowsetColumn CUBE_GUID = new RowsetColumn("CUBE_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "cube guid");

	public static final RowsetColumn CREATED_ON = new RowsetColumn("CREATED_ON", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "created on");

	public static final RowsetColumn LAST_SCHEMA_UPDATE = new RowsetColumn("LAST_SCHEMA_UPDATE", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "last schema update");

	public static final RowsetColumn SCHEMA_UPDATED_BY = new RowsetColumn("SCHEMA_UPDATED_BY", XmlaTypes.String, Restriction.No, Optional.Yes, "schema updated by");

	public static final RowsetColumn LAST_DATA_UPDATE = new RowsetColumn("LAST_DATA_UPDATE", XmlaTypes.DateTime, Restriction.No, Optional.Yes, "last data update");

	public static final RowsetColumn DATA_UPDATED_BY = new RowsetColumn("DATA_UPDATED_BY", XmlaTypes.String, Restriction.No, Optional.Yes, "data updated by");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	public static final RowsetColumn IS_DRILLTHROUGH_ENABLED = new RowsetColumn("IS_DRILLTHROUGH_ENABLED", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is drillthrough enabled");

	public static final RowsetColumn IS_LINKABLE = new RowsetColumn("IS_LINKABLE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is linkable");

	public static final RowsetColumn IS_WRITE_ENABLED = new RowsetColumn("IS_WRITE_ENABLED", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is write enabled");

	public static final RowsetColumn IS_SQL_ENABLED = new RowsetColumn("IS_SQL_ENABLED", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is sql enabled");

	public static final RowsetColumn CUBE_CAPTION = new RowsetColumn("CUBE_CAPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "cube caption");

	public static final RowsetColumn BASE_CUBE_NAME = new RowsetColumn("BASE_CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "base cube name");

	public static final RowsetColumn ANNOTATIONS = new RowsetColumn("ANNOTATIONS", XmlaTypes.String, Restriction.No, Optional.Yes, "annotations");

	/**
	 * Six columns here carry Restriction.Yes: CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, CUBE_TYPE,
	 * BASE_CUBE_NAME and this one.
	 */
	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	/** Constructor */
	public MDSchema_CubesDefinition() {
		// The columns are passed in declaration order. A column declared above but left out of
		// this list never reaches the parent.
		super(NAME, "C8B522D8-5CF3-11CE-ADE5-00AA0044773D", "Returns the cubes of the catalogs.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, CUBE_TYPE, CUBE_GUID, CREATED_ON, LAST_SCHEMA_UPDATE, SCHEMA_UPDATED_BY, LAST_DATA_UPDATE, DATA_UPDATED_BY, DESCRIPTION, IS_DRILLTHROUGH_ENABLED, IS_LINKABLE, IS_WRITE_ENABLED, IS_SQL_ENABLED, CUBE_CAPTION, BASE_CUBE_NAME, ANNOTATIONS, CUBE_SOURCE);
		// These are assigned after super() returns, so they are still unset while the parent
		// constructor runs. CATALOG_NAME is the only sort column, so rows sharing a catalog have
		// no further sort key listed here.
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
