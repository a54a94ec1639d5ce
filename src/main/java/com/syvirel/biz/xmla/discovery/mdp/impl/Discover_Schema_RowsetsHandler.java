/*
 * Answers a DISCOVER_SCHEMA_ROWSETS request by writing one row for each selected rowset definition
 * registered under IRowsetDefinition. Each row lists the definition's key, restricted columns,
 * GUID, description and restrictions mask. fillRowSet picks the definitions: a fixed MSAS-like
 * ordering when no SCHEMA_NAME restriction is given, or the client's requested names otherwise. It
 * hands each definition to writeRowset, which skips invisible definitions and builds the list of
 * restriction columns. sortInSameOrderThanMsas turns the fixed name list into definitions through
 * the plugin's valueOf.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Similarly to other schema discovery requests, returns of list indicating the XMLA schemas (or
 * row sets) supported by this provider.
 * </p>
 * <p>
 * The restrictions are:
 * <ul>
 * <li>"SCHEMA_NAME" - Optional - The unique name of the schema. If null, all supported schema names
 * are returned</li>
 * </ul>
 * </p>
 * 
 * 
 */
public class Discover_Schema_RowsetsHandler extends APivotDiscoveryHandler {
    /**
     * Generated UID
     */
    private static final long serialVersionUID = 7242561305539487740L;

    @Override
    protected void fillRowSet(IDiscovery request, IRowWriter writer, RestrictionHelper restrictionHelper, ICatalog catalog, IMdxCube pivot) {
        // Null means there is no SCHEMA_NAME restriction. An empty collection writes no rows.
        Collection<Object> restrictions = restrictionHelper.getRestriction(Discover_Schema_RowsetsDefinition.SCHEMA_NAME);
        boolean sameOrderThanMsas = true;

        if (restrictions == null) {
            // fill all supported rowsets, sorted in the same order as MSAS does
            Collection<IRowsetDefinition> rowsetDefinitions = null;
            // Only definitions named in the fixed list are written in this branch, so a registered
            // definition missing from that list is not reported.
            rowsetDefinitions = sortInSameOrderThanMsas(Registry.getPlugin(IRowsetDefinition.class));
            for (IRowsetDefinition rsdef : rowsetDefinitions) {
                writeRowset(rsdef, writer);
            }

        }
        else {
            // fill restricted rowsets
            for (Object restriction : restrictions) {
                // Each requested name is looked up directly. Unknown names are skipped without a
                // warning, and duplicate names produce duplicate rows.
                IRowsetDefinition rsdef = Registry.getPlugin(IRowsetDefinition.class).valueOf(restriction);
                if (rsdef != null) {
                    writeRowset(rsdef, writer);
                }
            }

        }
    }

    /**
     * Writes one row and ends it with writer.next(). An invisible definition writes nothing, even
     * when the client asked for it by name.
     */
    protected void writeRowset(IRowsetDefinition rsdef, IRowWriter writer) {
        if (!rsdef.isVisible()) {
            return;
        }
        writer.write(Discover_Schema_RowsetsDefinition.SCHEMA_NAME, rsdef.key());
        // Restricted columns are gathered in the definition's column order, then reordered by the
        // definition's own sortRestrictions before they are written.
        List<IRowsetColumn> restrictedColumns = new ArrayList<IRowsetColumn>();
        for (IRowsetColumn rc : rsdef.getColumns()) {
            if (rc.isRestricted()) {
                restrictedColumns.add(rc);
            }
        }
        rsdef.sortRestrictions(restrictedColumns);
        if (rsdef.key().equals("MDSCHEMA_PROPERTIES")) {
            // XMLA to MSAS compliancy: MSAS lists the PROPERTY_NAME and PROPERTY_TYPE
            // restrictions in the opposite order, so the two columns are swapped.
            int indexPropertyName = -1;
            int indexPropertyType = -1;
            // Both indices start at -1, so the swap below runs only when both columns are
            // restricted. For example, [CATALOG_NAME, PROPERTY_NAME, PROPERTY_TYPE] gives indices
            // 1 and 2 and becomes [CATALOG_NAME, PROPERTY_TYPE, PROPERTY_NAME].
            for (int i = 0; i < restrictedColumns.size(); i++) {
                IRowsetColumn rc = restrictedColumns.get(i);
                if (rc.getName().equals(MDSchema_PropertiesDefinition.PROPERTY_NAME.getName())) {
                    indexPropertyName = i;
                }
                if (rc.getName().equals(MDSchema_PropertiesDefinition.PROPERTY_TYPE.getName())) {
                    indexPropertyType = i;
                }
            }
            if (indexPropertyName > -1 && indexPropertyType > -1) {
                Collections.swap(restrictedColumns, indexPropertyName, indexPropertyType);
            }

        }
        // The column objects are written as a list, and the writer decides how they are rendered.
        writer.write(Discover_Schema_RowsetsDefinition.RESCTRICTIONS, restrictedColumns);
        writer.write(Discover_Schema_RowsetsDefinition.SCHEMA_GUID, rsdef.getGuid());
        writer.write(Discover_Schema_RowsetsDefinition.DESCRIPTION, rsdef.description());
        writer.write(Discover_Schema_RowsetsDefinition.RESTRICTIONS_MASK, rsdef.getRestrictionsMask());
        writer.next();
    }

    @SuppressWarnings("unchecked")
    private List<IRowsetDefinition> sortInSameOrderThanMsas(IPlugin<IRowsetDefinition> iPlugin) {
        // The array's order sets the output order. A name for which valueOf returns null is
        // dropped, and the remaining names keep their relative order.
        String[] order = { "DBSCHEMA_CATALOGS", "DBSCHEMA_TABLES", "DBSCHEMA_COLUMNS", "DBSCHEMA_PROVIDER_TYPES", "MDSCHEMA_CUBES",
                "MDSCHEMA_DIMENSIONS", "MDSCHEMA_HIERARCHIES", "MDSCHEMA_LEVELS", "MDSCHEMA_MEASURES", "MDSCHEMA_PROPERTIES", "MDSCHEMA_MEMBERS",
                "MDSCHEMA_FUNCTIONS", "MDSCHEMA_ACTIONS", "MDSCHEMA_SETS", "DISCOVER_INSTANCES", "MDSCHEMA_KPIS", "MDSCHEMA_MEASUREGROUPS",
                "MDSCHEMA_MEASUREGROUP_DIMENSIONS", "MDSCHEMA_INPUT_DATASOURCES", "DISCOVER_DATASOURCES", "DISCOVER_PROPERTIES",
                "DISCOVER_SCHEMA_ROWSETS", "DISCOVER_ENUMERATORS", "DISCOVER_KEYWORDS", "DISCOVER_LITERALS" };
        List<IRowsetDefinition> rowsets = new LinkedList<IRowsetDefinition>();
        for (String o : order) {
            IRowsetDefinition rd = iPlugin.valueOf(o);
            if (rd != null) {
                rowsets.add(rd);
            }
        }
        return rowsets;
    }

    @Override
    public String getType() {
        return "DISCOVER_SCHEMA_ROWSETS";
    }

}
