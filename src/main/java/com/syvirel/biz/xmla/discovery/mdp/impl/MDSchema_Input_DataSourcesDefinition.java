package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_INPUT_DATASOURCES schema rowset: returns the data sources the cubes are built from.
 */
public class MDSchema_Input_DataSourcesDefinition extends ARowsetDefinition {

	/**
	 * Java serialization compares this value. Altering it breaks reading of instances serialized
	 * under the old value.
	 */
	private static final long serialVersionUID = 150890434694380471L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_INPUT_DATASOURCES";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	/**
	 * DATASOURCE_NAME, DATASOURCE_CAPTION and DATASOURCE_TYPE are the only Optional.No columns.
	 * This rowset has no cube column.
	 */
	public static final RowsetColumn DATASOURCE_NAME = new RowsetColumn("DATASOURCE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "datasource name");

	public static final RowsetColumn DATASOURCE_CAPTION = new RowsetColumn("DATASOURCE_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "datasource caption");

	public static final RowsetColumn DATASOURCE_TYPE = new RowsetColumn("DATASOURCE_TYPE", XmlaTypes.String, Restriction.Yes, Optional.No, "datasource type");

	public static final RowsetColumn CONNECTION_STRING = new RowsetColumn("CONNECTION_STRING", XmlaTypes.String, Restriction.No, Optional.Yes, "connection string");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	/** Constructor */
	public MDSchema_Input_DataSourcesDefinition() {
		// The GUID argument is null here. This constructor assigns none of catalogNameColumn,
		// cubeNameColumn or sortColumns, even though a CATALOG_NAME column is declared.
		super(NAME, null, "Returns the data sources the cubes are built from.",
				CATALOG_NAME, SCHEMA_NAME, DATASOURCE_NAME, DATASOURCE_CAPTION, DATASOURCE_TYPE, CONNECTION_STRING, DESCRIPTION);
	}

}
