/*
 * Builds the MDSCHEMA_FUNCTIONS discovery rowset from every function registered in the IFunction
 * plugin. For each function, fillRowSet turns its key and any aliases into candidate names and
 * filters each name against the FUNCTION_NAME restriction. For each name that passes, it writes
 * one row per definition whose category is not Hidden. Descriptions pass through the cube's
 * formatter, or through an identity formatter when the cube is null.
 */
package com.syvirel.pivot.mdx.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.impl.IdentityCubeFormatter;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_FunctionsDefinition;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunction;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>MD SCHEMA_FUNCTIONS discovery handler.</p>
 */
public class MDSchema_FunctionsHandler extends APivotDiscoveryHandler {

    /** Serial Version UID */
    private static final long serialVersionUID = -8224093577937609348L;


    /**
     * <p> Default constructor. </p>
     *
     */
    public MDSchema_FunctionsHandler() {}


    @Override
    protected void fillRowSet(IDiscovery request, IRowWriter writer,
            RestrictionHelper restrictionHelper, ICatalog catalog, IMdxCube cube) {

        ICubeFormatter cubeFormatter = getCubeFormatter(cube);
        // Get functions
        IPlugin<IFunction> functionPlugin = Registry.<IFunction> getPlugin(IFunction.class);
        // Every registered function is visited; the plugin's values() is the only source of rows.
        Collection<IFunction> allFunctions = functionPlugin.values();

        // Build rows
        for (IFunction function : allFunctions) {

            List<String> possibleNames;
            // The key always comes first, followed by the aliases in their own order. A function
            // with key K and one alias A yields the names [K, A], and each name is restricted and
            // written on its own.
            if (function.getAliases().isEmpty()) {
                possibleNames = Collections.singletonList(String.valueOf(function.key()));
            } else {
                possibleNames = new ArrayList<String>();
                possibleNames.add(String.valueOf(function.key()));
                possibleNames.addAll(function.getAliases());
            }

            // The description is computed once per function and shared by all rows of every name
            // and definition of that function.
            String description = cubeFormatter.getDescription(function.description());

            for (String functionName : possibleNames) {
                if (!restrictionHelper.isAllowed(MDSchema_FunctionsDefinition.FUNCTION_NAME, functionName)) {
                    continue;
                }

                // Each overload definition becomes its own row, so a name with two visible
                // definitions gives two rows that differ in PARAMETER_LIST.
                Collection<IFunctionDefinition> definitions = function.getDefinitions();
                for (IFunctionDefinition functionDefinition : definitions) {
                    // If every definition is Hidden, a name that passed the restriction still
                    // produces no row.
                    if (functionDefinition.getCategory() == FunctionCategory.Hidden) {
                        continue;
                    }

                    writer.write(MDSchema_FunctionsDefinition.FUNCTION_NAME, functionName);
                    writer.write(MDSchema_FunctionsDefinition.DESCRIPTION, description);
                    writer.write(MDSchema_FunctionsDefinition.PARAMETER_LIST, functionDefinition.getParametersSignature());
                    // the actual return type is not known, a fixed type code is sent
                    writer.write(MDSchema_FunctionsDefinition.RETURN_TYPE, 12);
                    // origin can take 2 values only
                    // treated as built-in
                    writer.write(MDSchema_FunctionsDefinition.ORIGIN, 1);
                    // The category value itself is written as the interface name.
                    writer.write(MDSchema_FunctionsDefinition.INTERFACE_NAME, functionDefinition.getCategory());
                    writer.write(MDSchema_FunctionsDefinition.CAPTION, functionName);

                    // next() closes the row, so all columns for this definition must be written
                    // before it.
                    writer.next();
                }
            }
        }
    }

    /**
     * Handles a null cube with an identity formatter built from an empty string; otherwise it uses
     * the cube's own formatter.
     */
    protected ICubeFormatter getCubeFormatter(IMdxCube cube) {
        if (cube == null) {
            return new IdentityCubeFormatter("");
        }
        return cube.getCubeFormatter();
    }

    @Override
    public String getType() {
        return "MDSCHEMA_FUNCTIONS";
    }

}
