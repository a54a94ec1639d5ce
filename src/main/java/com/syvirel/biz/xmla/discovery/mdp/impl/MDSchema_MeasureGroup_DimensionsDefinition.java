package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_MEASUREGROUP_DIMENSIONS schema rowset: returns the dimensions of the measure groups.
 */
public class MDSchema_MeasureGroup_DimensionsDefinition extends ARowsetDefinition {

	/**
	 * Java serialization checks this value. Altering it breaks reading of instances serialized
	 * with the old value.
	 */
	private static final long serialVersionUID = 401212718323384175L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_MEASUREGROUP_DIMENSIONS";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	/**
	 * MEASUREGROUP_NAME is Restriction.Yes and Optional.No here, unlike the column of the same
	 * name in MDSchema_KPIsDefinition.
	 */
	public static final RowsetColumn MEASUREGROUP_NAME = new RowsetColumn("MEASUREGROUP_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "measuregroup name");

	/**
	 * Both cardinality columns here are declared as String. MDSchema_DimensionsDefinition declares
	 * its DIMENSION_CARDINALITY as UnsignedInteger, and each is typed independently.
	 */
	public static final RowsetColumn MEASUREGROUP_CARDINALITY = new RowsetColumn("MEASUREGROUP_CARDINALITY", XmlaTypes.String, Restriction.No, Optional.No, "measuregroup cardinality");

	public static final RowsetColumn DIMENSION_UNIQUE_NAME = new RowsetColumn("DIMENSION_UNIQUE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "dimension unique name");

	public static final RowsetColumn DIMENSION_CARDINALITY = new RowsetColumn("DIMENSION_CARDINALITY", XmlaTypes.String, Restriction.No, Optional.No, "dimension cardinality");

	public static final RowsetColumn DIMENSION_IS_VISIBLE = new RowsetColumn("DIMENSION_IS_VISIBLE", XmlaTypes.Boolean, Restriction.No, Optional.No, "dimension is visible");

	public static final RowsetColumn DIMENSION_IS_FACT_DIMENSION = new RowsetColumn("DIMENSION_IS_FACT_DIMENSION", XmlaTypes.Boolean, Restriction.No, Optional.No, "dimension is fact dimension");

	public static final RowsetColumn DIMENSION_PATH = new RowsetColumn("DIMENSION_PATH", XmlaTypes.String, Restriction.No, Optional.Yes, "dimension path");

	public static final RowsetColumn DIMENSION_GRANULARITY = new RowsetColumn("DIMENSION_GRANULARITY", XmlaTypes.String, Restriction.No, Optional.Yes, "dimension granularity");

	public static final RowsetColumn DIMENSION_VISIBILITY = new RowsetColumn("DIMENSION_VISIBILITY", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "dimension visibility");

	/** Constructor */
	public MDSchema_MeasureGroup_DimensionsDefinition() {
		// The GUID argument is null. The column list must stay in step with the declarations
		// above.
		super(NAME, null, "Returns the dimensions of the measure groups.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, MEASUREGROUP_NAME, MEASUREGROUP_CARDINALITY, DIMENSION_UNIQUE_NAME, DIMENSION_CARDINALITY, DIMENSION_IS_VISIBLE, DIMENSION_IS_FACT_DIMENSION, DIMENSION_PATH, DIMENSION_GRANULARITY, DIMENSION_VISIBILITY);
		// These are assigned after the parent constructor finishes. CATALOG_NAME is the only sort
		// column.
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
