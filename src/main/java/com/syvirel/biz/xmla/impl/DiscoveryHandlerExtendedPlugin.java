/*
 * Registers each supported XMLA discover request type under its request name, with a short
 * description and the handler class to build for it. The annotation ties this plugin to
 * IDiscoveryHandler, which is the plugin APivotXmlaHandler.getDiscoveryHandler queries by key. A
 * request type missing here fails at lookup as unsupported. Keys must match exactly the request
 * type a client sends, and where a handler reports a type (as MDSchema_PropertiesHandler.getType
 * does) it uses the same string.
 */
package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IDiscoveryHandler;
import com.syvirel.biz.xmla.discovery.dmp.impl.DMSchema_Mining_ModelsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.DBSchema_CatalogsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.DBSchema_ColumnsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.DBSchema_Provider_TypesHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.DBSchema_SchemataHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_DataSourcesHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_EnumeratorsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_InstancesHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_KeywordsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_LiteralsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_PropertiesHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_Schema_RowsetsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_ActionsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_CubesHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_DimensionsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_Input_DataSourcesHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_KPIsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_LevelsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MeasureGroup_DimensionsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MeasureGroupsHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_PropertiesHandler;
import com.syvirel.biz.xmla.discovery.tdp.impl.DBSchema_TablesHandler;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;
import com.syvirel.pivot.mdx.xmla.discovery.mdp.impl.MDSchema_FunctionsHandler;
import com.syvirel.pivot.mdx.xmla.discovery.mdp.impl.MDSchema_HierarchiesHandler;
import com.syvirel.pivot.mdx.xmla.discovery.mdp.impl.MDSchema_MeasuresHandler;
import com.syvirel.pivot.mdx.xmla.discovery.mdp.impl.MDSchema_MembersHandler;
import com.syvirel.pivot.mdx.xmla.discovery.mdp.impl.MDSchema_SetsHandler;

/**
 * Registry plug-in defining discovery handler implementations
 * used by ActivePivot XMLA.
 * 
 */
@QuartetExtendedPlugin(intf=IDiscoveryHandler.class,
description="") 
@SuppressWarnings("javadoc")
public class DiscoveryHandlerExtendedPlugin extends ExtendedPlugin<IDiscoveryHandler>  {

	private static final long serialVersionUID = 2129745219928908057L;
	
	public DiscoveryHandlerExtendedPlugin() {
		// The base plugin is set up before any entry is added.
		super();
		
		/*
		 * OLEDB standard
		 */
		add("DBSCHEMA_CATALOGS", "Discovery of catalogs", DBSchema_CatalogsHandler.class);
		// The entries up to DISCOVER_SCHEMA_ROWSETS fall under the OLEDB standard group named in
		// the comment above.
		add("DBSCHEMA_SCHEMATA", "Discovery of schema data", DBSchema_SchemataHandler.class);
		add("DBSCHEMA_COLUMNS", "Discovery of columns", DBSchema_ColumnsHandler.class);
		add("DBSCHEMA_PROVIDER_TYPES", "Discovery of provider types", DBSchema_Provider_TypesHandler.class);
		// DBSchema_TablesHandler extends AEmptyPivotDiscoveryHandler and passes this same key to
		// its superclass.
		add("DBSCHEMA_TABLES", "Discovery of tables", DBSchema_TablesHandler.class);
		// The DISCOVER_ entries describe the server and provider rather than a particular cube.
		add("DISCOVER_DATASOURCES", "Discovery of data sources", Discover_DataSourcesHandler.class);
		add("DISCOVER_ENUMERATORS", "Discovery of enumerators", Discover_EnumeratorsHandler.class);
		add("DISCOVER_INSTANCES", "Discovery of instances", Discover_InstancesHandler.class);
		add("DISCOVER_KEYWORDS", "Discovery of keywords", Discover_KeywordsHandler.class);
		add("DISCOVER_LITERALS", "Discovery of literals", Discover_LiteralsHandler.class);
		add("DISCOVER_PROPERTIES", "Discovery of properties", Discover_PropertiesHandler.class);
		add("DISCOVER_SCHEMA_ROWSETS", "Discovery of schema rowsets", Discover_Schema_RowsetsHandler.class);
		
		// The MDSCHEMA_ entries from here on describe the multidimensional cube metadata.
		add("MDSCHEMA_ACTIONS", "Discovery of actions", MDSchema_ActionsHandler.class);
		add("MDSCHEMA_CUBES", "Discovery of cubes", MDSchema_CubesHandler.class);
		add("MDSCHEMA_DIMENSIONS", "Discovery of dimensions", MDSchema_DimensionsHandler.class);
		add("MDSCHEMA_INPUT_DATASOURCES", "Discovery of input data sources", MDSchema_Input_DataSourcesHandler.class);
		// The one data-mining request type is registered among the MDSCHEMA_ entries.
		add("DMSCHEMA_MINING_MODELS", "Discovery of mining models", DMSchema_Mining_ModelsHandler.class);
		// Hierarchies, functions, measures, members and sets use handler classes from the
		// com.syvirel.pivot.mdx.xmla package; the other handlers come from com.syvirel.biz.xmla.
		add("MDSCHEMA_HIERARCHIES", "Discovery of hierarchies", MDSchema_HierarchiesHandler.class);
		add("MDSCHEMA_FUNCTIONS", "Discovery of functions", MDSchema_FunctionsHandler.class);
		add("MDSCHEMA_KPIS", "Discovery of KPIs", MDSchema_KPIsHandler.class);
		add("MDSCHEMA_LEVELS", "Discovery of levels", MDSchema_LevelsHandler.class);
		add("MDSCHEMA_MEASUREGROUPS", "Discovery of measure groups", MDSchema_MeasureGroupsHandler.class);
		add("MDSCHEMA_MEASUREGROUP_DIMENSIONS", "Discovery of measure groups for dimensions", MDSchema_MeasureGroup_DimensionsHandler.class);
		add("MDSCHEMA_MEASURES", "Discovery of measures", MDSchema_MeasuresHandler.class);
		add("MDSCHEMA_MEMBERS", "Discovery of members", MDSchema_MembersHandler.class);
		// The description says member properties, but MDSchema_PropertiesHandler also writes
		// cell-property rows when the request asks for them.
		add("MDSCHEMA_PROPERTIES", "Discovery of member properties", MDSchema_PropertiesHandler.class);
		add("MDSCHEMA_SETS", "Discovery of sets", MDSchema_SetsHandler.class);
	}
}
