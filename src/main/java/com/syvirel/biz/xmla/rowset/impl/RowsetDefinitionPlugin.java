package com.syvirel.biz.xmla.rowset.impl;

import com.syvirel.biz.xmla.discovery.dmp.impl.DMSchema_Mining_ModelsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.DBSchema_CatalogsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.DBSchema_ColumnsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.DBSchema_Provider_TypesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_DatasourcesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_EnumeratorsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_InstancesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_KeywordsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_LiteralsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_PropertiesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_Schema_RowsetsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_ActionsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_CubesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_DimensionsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_FunctionsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_HierarchiesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_Input_DataSourcesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_KPIsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_LevelsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MeasureGroup_DimensionsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MeasureGroupsDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MeasuresDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_PropertiesDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_SetsDefinition;
import com.syvirel.biz.xmla.discovery.tdp.impl.DBSchema_SchemataDefinition;
import com.syvirel.biz.xmla.discovery.tdp.impl.DBSchema_TablesDefinition;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;
import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * Registry plug-in of the schema rowset definitions, by rowset name.
 */
@QuartetPlugin(intf = IRowsetDefinition.class, description = "Schema rowset definitions")
public class RowsetDefinitionPlugin extends Plugin<IRowsetDefinition> {

	/**
	 * Fixed so serialized instances stay readable while the serialized form is unchanged.
	 */
	private static final long serialVersionUID = -1254339174463094751L;

	/** Registers the definition of each schema rowset */
	public RowsetDefinitionPlugin() {
		// Each definition is built once, here, and the plug-in holds that one instance.
		super();
		// Rowsets of the DBSCHEMA family: catalogs, schemata, tables, columns and provider types.
		add(new DBSchema_CatalogsDefinition());
		add(new DBSchema_SchemataDefinition());
		add(new DBSchema_TablesDefinition());
		add(new DBSchema_ColumnsDefinition());
		add(new DBSchema_Provider_TypesDefinition());
		// Rowsets of the DISCOVER family, which describe the server itself: data sources,
		// properties, the schema rowsets, enumerators, keywords, literals and instances.
		add(new Discover_DatasourcesDefinition());
		add(new Discover_PropertiesDefinition());
		add(new Discover_Schema_RowsetsDefinition());
		add(new Discover_EnumeratorsDefinition());
		add(new Discover_KeywordsDefinition());
		add(new Discover_LiteralsDefinition());
		add(new Discover_InstancesDefinition());
		// Rowsets of the MDSCHEMA family, which describe the cubes and what they hold: dimensions,
		// hierarchies, levels, measures, properties, members, functions, actions, sets, KPIs,
		// measure groups and input data sources.
		add(new MDSchema_CubesDefinition());
		add(new MDSchema_DimensionsDefinition());
		add(new MDSchema_HierarchiesDefinition());
		add(new MDSchema_LevelsDefinition());
		add(new MDSchema_MeasuresDefinition());
		add(new MDSchema_PropertiesDefinition());
		add(new MDSchema_MembersDefinition());
		add(new MDSchema_FunctionsDefinition());
		add(new MDSchema_ActionsDefinition());
		add(new MDSchema_SetsDefinition());
		add(new MDSchema_KPIsDefinition());
		add(new MDSchema_MeasureGroupsDefinition());
		add(new MDSchema_MeasureGroup_DimensionsDefinition());
		add(new MDSchema_Input_DataSourcesDefinition());
		// The single data mining rowset registered here.
		add(new DMSchema_Mining_ModelsDefinition());
	}

}
