package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;

/**
 * <p>
 * Similarly to {@link MDSchema_CubesHandler}, MDSCHEMA discovery handler for Cube information.
 * </p>
 * <p>
 * FIXME : Possible sub cubes restrictions
 * </p>
 * 
 * 
 */
public class MDSchema_CubesHandler extends APivotDiscoveryHandler {
    /**
     * Serial UID
     */
    private static final long serialVersionUID = 318396257815961150L;

    /**
     * Creates an MDSchema_Cubes discovery handler.
     */
    public MDSchema_CubesHandler() {
    }

    /**
     * Writes nothing when sub-cube properties deny access. CUBE_SOURCE 1 writes the cube, 2 its
     * dimensions, 3 both; the checks are tried in that order and only the first allowed branch
     * runs.
     */
    @Override
    protected void fillRowSet(IDiscovery request, IRowWriter writer, RestrictionHelper restrictionHelper, ICatalog catalog, IMdxCube cube) {

        ISubCubeProperties subCubeProperties = cube.getVersion().getContext().get(ISubCubeProperties.class);

        // Cube has access resolution
        if ((subCubeProperties == null) || (subCubeProperties.isAccessGranted())) {

            // Write cube if required
            if (restrictionHelper.isAllowed(MDSchema_CubesDefinition.CUBE_SOURCE, (short) 1)) {
                writeCube(writer, catalog, cube);
            } // Write cube DIMENSIONS if required
            else if (restrictionHelper.isAllowed(MDSchema_CubesDefinition.CUBE_SOURCE, (short) 2)) {
                writeDimensions(writer, catalog, cube);
            } // Write cube DIMENSIONS and cube if required
            else if (restrictionHelper.isAllowed(MDSchema_CubesDefinition.CUBE_SOURCE, (short) 3)) {
                // When only source 3 is allowed, the dimension rows are written before the cube
                // row.
                writeDimensions(writer, catalog, cube);
                writeCube(writer, catalog, cube);
            }
        }
    }

    /**
     * Writes cube dimensions
     * 
     * @param writer
     * @param catalog
     * @param cube
     */
    protected void writeDimensions(IRowWriter writer, ICatalog catalog, IMdxCube cube) {

        // Save stuff
        ICubeFormatter formatter = cube.getCubeFormatter();

        // Writes one pseudo-cube row per dimension, named with a "$" prefix (dimension "Date"
        // gives "$Date"), tagged with CUBE_SOURCE 2.
        int dimCount = cube.getDimensionCount();
        for (int d = 0; d < dimCount; d++) {

            IMdxDimension dimension = cube.getDimension(d);

            // Build dimension name
            String dimensionName = "$" + dimension.getName();

            // Write catalog and cube names
            writer.write(MDSchema_CubesDefinition.CATALOG_NAME, catalog.getId());
            writer.write(MDSchema_CubesDefinition.CUBE_NAME, dimensionName);

            // Write type
            writer.write(MDSchema_CubesDefinition.CUBE_TYPE, "CUBE");

            // Write caption
            writer.write(MDSchema_CubesDefinition.CUBE_CAPTION, formatter.getCubeCaption());

            // Write description
            writer.write(MDSchema_CubesDefinition.DESCRIPTION, catalog.getId() + " Catalog - " + cube.getName() + " Cube");

            // Write default values
            writer.write(MDSchema_CubesDefinition.IS_DRILLTHROUGH_ENABLED, true);
            writer.write(MDSchema_CubesDefinition.IS_LINKABLE, false);
            writer.write(MDSchema_CubesDefinition.IS_WRITE_ENABLED, false);
            writer.write(MDSchema_CubesDefinition.IS_SQL_ENABLED, false);
            // Code 2 marks this row as a dimension row, matching the CUBE_SOURCE restriction value
            // 2 tested in fillRowSet.
            writer.write(MDSchema_CubesDefinition.CUBE_SOURCE, 2);

            writer.next();
        }
    }

    /**
     * Writes the cube
     * 
     * @param writer
     * @param catalog
     * @param cube
     */
    protected void writeCube(IRowWriter writer, ICatalog catalog, IMdxCube cube) {

        // Save stuff
        ICubeFormatter formatter = cube.getCubeFormatter();

        // Write catalog and cube names
        writer.write(MDSchema_CubesDefinition.CATALOG_NAME, catalog.getId());
        // Unlike the dimension rows, the description here goes through the formatter, which
        // receives the built text as its default.
        writer.write(MDSchema_CubesDefinition.CUBE_NAME, cube.getName());

        // Write type
        writer.write(MDSchema_CubesDefinition.CUBE_TYPE, "CUBE");

        // Write caption
        writer.write(MDSchema_CubesDefinition.CUBE_CAPTION, formatter.getCubeCaption());

        // Write description
        writer.write(MDSchema_CubesDefinition.DESCRIPTION, formatter.getDescription(catalog.getId() + " Catalog - " + cube.getName() + " Cube"));

        // Write default values
        writer.write(MDSchema_CubesDefinition.IS_DRILLTHROUGH_ENABLED, true);
        writer.write(MDSchema_CubesDefinition.IS_LINKABLE, false);
        writer.write(MDSchema_CubesDefinition.IS_WRITE_ENABLED, false);
        writer.write(MDSchema_CubesDefinition.IS_SQL_ENABLED, false);
        // Code 1 marks the cube itself, matching the CUBE_SOURCE restriction value 1.
        writer.write(MDSchema_CubesDefinition.CUBE_SOURCE, 1);

        writer.next();
    }

    @Override
    public String getType() {
        return "MDSCHEMA_CUBES";
    }

}
