package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;

import gnu.trove.list.array.TIntArrayList;

/**
 * <p>
 * Similarly to {@link MDSchema_DimensionsHandler}, MDSCHEMA discovery handler for Dimension
 * information. Returns the information of the dimensions of the cube.
 * </p>
 * <p>
 * Restrictions are : <matrix> <tr>
 * <td>DIMENSION_NAME</td>
 * <td>Optional</td>
 * <td>String</td>
 * </tr> <tr>
 * <td>DIMENSION_UNIQUE_NAME</td>
 * <td>Optional</td>
 * <td>String</td>
 * </tr> <tr>
 * <td>DIMENSION_VISIBILITY</td>
 * <td>Optional</td>
 * <td>Integer</td>
 * </tr></matrix>
 * </p>
 * <p>
 * Output definition: <matrix> <tr>
 * <td>CATALOG_NAME</td>
 * <td>String</td>
 * <td>Name of the catalog</td>
 * </tr> <tr>
 * <td>SCHEMA_NAME</td>
 * <td>String</td>
 * <td>Unsupported</td>
 * </tr> <tr>
 * <td>CUBE_NAME</td>
 * <td>String</td>
 * <td>Name of the pivot</td>
 * </tr> <tr>
 * <td>DIMENSION_NAME</td>
 * <td>String</td>
 * <td>Name of the dimension</td>
 * </tr> <tr>
 * <td>DIMENSION_UNIQUE_NAME</td>
 * <td>String</td>
 * <td>Unique name of the dimension</td>
 * </tr> <tr>
 * <td>DIMENSION_CAPTION</td>
 * <td>String</td>
 * <td>Caption of the dimension</td>
 * </tr> <tr>
 * <td>DIMENSION_ORDINAL</td>
 * <td>Int</td>
 * <td>Ordinal of the dimension</td>
 * </tr> <tr>
 * <td>DIMENSION_TYPE</td>
 * <td>Int</td>
 * <td>Type of the dimension</td>
 * </tr> <tr>
 * <td>DIMENSION_CARDINALITY</td>
 * <td>Int</td>
 * <td>Cardinality of the default hierarchy of the dimension</td>
 * </tr> <tr>
 * <td>DEFAULT_HIERARCHY</td>
 * <td>String</td>
 * <td>The default hierarchy of the dimension</td>
 * </tr> <tr>
 * <td>DESCRIPTION</td>
 * <td>String</td>
 * <td>Description</td>
 * </tr> <tr>
 * <td>IS_VIRTUAL</td>
 * <td>Boolean</td>
 * <td>Virtual dimension or not ?</td>
 * </tr> <tr>
 * <td>IS_READWRITE</td>
 * <td>Boolean</td>
 * <td>Read or read/write</td>
 * </tr> <tr>
 * <td>DIMENSION_UNIQUE_SETTINGS</td>
 * <td>Int</td>
 * <td>Unique settings</td>
 * </tr> <tr>
 * <td>DIMENSION_IS_VISIBLE</td>
 * <td>Boolean</td>
 * <td>Visibility of the dimension</td>
 * </tr></matrix>
 * </p>
 * 
 * 
 */
public class MDSchema_DimensionsHandler extends APivotDiscoveryHandler {
    /**
     * Serial UID.
     */
    private static final long serialVersionUID = 6519090088997827149L;

    /**
     * Constructs an MDSchema_Dimension discovery handler.
     */
    public MDSchema_DimensionsHandler() {
    }

    /**
     * Rows are built inside a synchronized session on the cube version so that the pivot id read
     * from the session matches the cube dimensions being listed. The row index of each written
     * dimension is added to track.
     */
    @Override
    protected void fillRowSet(final IDiscovery request, final IRowWriter writer, final RestrictionHelper restrictionHelper, final ICatalog catalog, final IMdxCube cube, final TIntArrayList track) {

        // build the rows within a session on the cube version
        try {
            ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ActivePivotSyncUtils.ANoArgAction() {

                @Override
                public void execute(IActivePivotSession session) throws QuartetException {

                    final IActivePivotVersion pivot = session.getActivePivot();

                    // build the rows according to the restrictions of the User
                    final ICubeFormatter cubeFormatter = cube.getCubeFormatter();

                    final int dimCount = cube.getDimensionCount();
                    for (int index = 0; index < dimCount; index++) {
                        final IMdxDimension d = cube.getDimension(index);

                        // unique name
                        final String dimUName = MdxUtil.dimensionUniqueName(d);
                        final String dimName = d.getName();
                        // Visibility is encoded as 1 for visible and 2 for hidden, so it can be
                        // tested against the DIMENSION_VISIBILITY bit mask restriction.
                        final int dimVisibility = d.getDimensionInfo().isVisible() ? 1 : 2;

                        // FILTER: test against restrictions
                        if (restrictionHelper.isAllowed(MDSchema_DimensionsDefinition.DIMENSION_NAME, dimName)
                                && restrictionHelper.isAllowed(MDSchema_DimensionsDefinition.DIMENSION_UNIQUE_NAME, dimUName)
                                && restrictionHelper.isBitAllowed(MDSchema_DimensionsDefinition.DIMENSION_VISIBILITY.getName(), dimVisibility)) {

                            writer.write(MDSchema_DimensionsDefinition.CATALOG_NAME, catalog.getId());
                            // CUBE_NAME is taken from the session's pivot id, not from the MDX
                            // cube name.
                            writer.write(MDSchema_DimensionsDefinition.CUBE_NAME, pivot.getId());

                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_NAME, d.getName());
                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_UNIQUE_NAME, dimUName);
                            // The formatted caption is reused as the fallback when the description
                            // is built below.
                            final String caption = cubeFormatter.getDimensionCaption(dimName);
                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_CAPTION, caption);

                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_ORDINAL, d.getOrdinal());

                            final IDimension.DimensionType dimensionType = d.getDimensionInfo().getDimensionType();
                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_TYPE, dimensionType.getCode());

                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_CARDINALITY, PivotXmlaUtil.hierarchyCardinality(d.getDefaultHierarchy()));
                            final String hierUName = MdxUtil.hierarchyUniqueName(d.getDefaultHierarchy());
                            writer.write(MDSchema_DimensionsDefinition.DEFAULT_HIERARCHY, hierUName);
                            final String desc = PivotXmlaUtil.getDescription(d.getDimensionInfo(), caption, cubeFormatter);
                            writer.write(MDSchema_DimensionsDefinition.DESCRIPTION, desc);

                            writer.write(MDSchema_DimensionsDefinition.IS_VIRTUAL, false);
                            writer.write(MDSchema_DimensionsDefinition.IS_READWRITE, false);

                            // The fixed value 2 is written as the unique-settings code for every
                            // dimension.
                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_UNIQUE_SETTINGS, 2);

                            writer.write(MDSchema_DimensionsDefinition.DIMENSION_IS_VISIBLE, d.getDimensionInfo().isVisible());

                            // Tag the row of this dimension
                            track.add(writer.currentRow());

                            writer.next();

                        }
                    }
                }

                @Override
                public String toString() {
                    return super.toString() + ": " + request;
                }
            }, null);
        } catch (QuartetException e) {
            // Session failures are wrapped in an unchecked exception because this overridden
            // method cannot declare QuartetException.
            throw new QuartetRuntimeException(e);
        }
    }

    @Override
    protected void fillRowSet(IDiscovery request, IRowWriter writer, RestrictionHelper restrictionHelper, ICatalog catalog, IMdxCube pivot) {
        // Only the overload taking a track list is meant to be used by this handler; reaching this
        // one always fails.
        throw new IllegalStateException();
    }

    @Override
    public String getType() {
        return "MDSCHEMA_DIMENSIONS";
    }

}
