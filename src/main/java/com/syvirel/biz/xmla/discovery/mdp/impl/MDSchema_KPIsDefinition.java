package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the MDSCHEMA_KPIS schema rowset: returns the key performance indicators of the cubes.
 */
public class MDSchema_KPIsDefinition extends ARowsetDefinition {

	/**
	 * Java serialization checks this value. Changing it makes earlier serialized forms fail to
	 * load.
	 */
	private static final long serialVersionUID = 789527698025379333L;

	/** Name of the rowset */
	public static final String NAME = "MDSCHEMA_KPIS";

	public static final RowsetColumn CATALOG_NAME = new RowsetColumn("CATALOG_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "catalog name");

	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "schema name");

	public static final RowsetColumn CUBE_NAME = new RowsetColumn("CUBE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "cube name");

	/**
	 * MEASUREGROUP_NAME is Restriction.No here but Restriction.Yes in
	 * MDSchema_MeasureGroup_DimensionsDefinition. They are separate objects, flagged
	 * independently.
	 */
	public static final RowsetColumn MEASUREGROUP_NAME = new RowsetColumn("MEASUREGROUP_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "measuregroup name");

	public static final RowsetColumn KPI_NAME = new RowsetColumn("KPI_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "kpi name");

	public static final RowsetColumn KPI_CAPTION = new RowsetColumn("KPI_CAPTION", XmlaTypes.String, Restriction.No, Optional.No, "kpi caption");

	public static final RowsetColumn KPI_DESCRIPTION = new RowsetColumn("KPI_DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi description");

	public static final RowsetColumn KPI_DISPLAY_FOLDER = new RowsetColumn("KPI_DISPLAY_FOLDER", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi display folder");

	/**
	 * KPI_VALUE is one of only four Optional.No columns, with CUBE_NAME, KPI_NAME and KPI_CAPTION.
	 * The other KPI expression columns here are Optional.Yes.
	 */
	public static final RowsetColumn KPI_VALUE = new RowsetColumn("KPI_VALUE", XmlaTypes.String, Restriction.No, Optional.No, "kpi value");

	public static final RowsetColumn KPI_GOAL = new RowsetColumn("KPI_GOAL", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi goal");

	public static final RowsetColumn KPI_STATUS = new RowsetColumn("KPI_STATUS", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi status");

	public static final RowsetColumn KPI_TREND = new RowsetColumn("KPI_TREND", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi trend");

	public static final RowsetColumn KPI_STATUS_GRAPHIC = new RowsetColumn("KPI_STATUS_GRAPHIC", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi status graphic");

	public static final RowsetColumn KPI_TREND_GRAPHIC = new RowsetColumn("KPI_TREND_GRAPHIC", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi trend graphic");

	public static final RowsetColumn KPI_WEIGHT = new RowsetColumn("KPI_WEIGHT", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi weight");

	public static final RowsetColumn KPI_CURRENT_TIME_MEMBER = new RowsetColumn("KPI_CURRENT_TIME_MEMBER", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi current time member");

	public static final RowsetColumn KPI_PARENT_KPI_NAME = new RowsetColumn("KPI_PARENT_KPI_NAME", XmlaTypes.String, Restriction.No, Optional.Yes, "kpi parent kpi name");

	public static final RowsetColumn ANNOTATIONS = new RowsetColumn("ANNOTATIONS", XmlaTypes.String, Restriction.No, Optional.Yes, "annotations");

	/**
	 * SCOPE is the only Integer column here. CUBE_SOURCE is the only UnsignedShort one.
	 */
	public static final RowsetColumn SCOPE = new RowsetColumn("SCOPE", XmlaTypes.Integer, Restriction.No, Optional.Yes, "scope");

	public static final RowsetColumn CUBE_SOURCE = new RowsetColumn("CUBE_SOURCE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.Yes, "cube source");

	/** Constructor */
	public MDSchema_KPIsDefinition() {
		// No GUID is passed (null), unlike the cubes, dimensions, hierarchies and levels
		// definitions. The column list must match the declarations above.
		super(NAME, null, "Returns the key performance indicators of the cubes.",
				CATALOG_NAME, SCHEMA_NAME, CUBE_NAME, MEASUREGROUP_NAME, KPI_NAME, KPI_CAPTION, KPI_DESCRIPTION, KPI_DISPLAY_FOLDER, KPI_VALUE, KPI_GOAL, KPI_STATUS, KPI_TREND, KPI_STATUS_GRAPHIC, KPI_TREND_GRAPHIC, KPI_WEIGHT, KPI_CURRENT_TIME_MEMBER, KPI_PARENT_KPI_NAME, ANNOTATIONS, SCOPE, CUBE_SOURCE);
		// These are assigned only after the parent constructor returns. CATALOG_NAME is the single
		// sort key.
		catalogNameColumn = CATALOG_NAME;
		cubeNameColumn = CUBE_NAME;
		sortColumns = new RowsetColumn[] { CATALOG_NAME };
	}

}
