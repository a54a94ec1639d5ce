/*
 * Answers MDSCHEMA_LEVELS by walking every hierarchy of a cube inside
 * ActivePivotSyncUtils.activePivotSyncExec and writing one row for each level that passes the
 * dimension, hierarchy, level-name and level-unique-name restrictions. The measure hierarchy is
 * reported as a single literal level named Measures with unique name [Measures].[Measures], and
 * its cardinality is taken from the whole hierarchy. Every other hierarchy contributes one row per
 * level, carrying that level's ordinal, cardinality, type and an SQL column expression. The index
 * of each written row is appended to the caller's track list before the writer advances. Only the
 * six-argument fillRowSet can be used, because the five-argument variant always throws.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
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
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

import gnu.trove.list.array.TIntArrayList;

/**
 * Implementation of the MDSCHEMA_LEVELS XMLA request
 *
 *
 */
public class MDSchema_LevelsHandler extends APivotDiscoveryHandler {
    /**
     * UID
     */
    private static final long serialVersionUID = -5549565982379363515L;

    /**
     * Constructor.
     */
    public MDSchema_LevelsHandler() {
        super();
    }

    /**
     * Unsupported, use the method protected void fillRowSet(IDiscovery request,
     * IRowWriter writer, RestrictionHelper restrictionHelper, ICatalog catalog,
     * IMdxCube cube, TIntArrayList track) instead
     */
    @Override
    protected void fillRowSet(final IDiscovery request,
            final IRowWriter writer,
            final RestrictionHelper restrictionHelper,
            final ICatalog catalog,
            final IMdxCube cube) {
        // Throws unconditionally, so every caller must use the overload that also takes the track
        // list.
        throw new IllegalStateException();
    }

    /**
     * Send to the writer all the rows that will fill the rowset.
     *
     * @param request The request object containing request parameters + args
     * @param writer An interface to write into the rowset.
     * @param restrictionHelper A wrapper for the restriction object.
     */
    @Override
    protected void fillRowSet(final IDiscovery request,
            final IRowWriter writer,
            final RestrictionHelper restrictionHelper,
            final ICatalog catalog,
            final IMdxCube cube,
            final TIntArrayList track) {
        // fillRowSet declares no checked exceptions, so any QuartetException raised by the
        // synchronized execution is rethrown below wrapped in a QuartetRuntimeException.
        try {
            // The row writing runs in an action handed to activePivotSyncExec for the cube's
            // version, so every read of hierarchies and levels below happens inside that call.
            ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ActivePivotSyncUtils.ANoArgAction() {
                @Override
                public void execute(IActivePivotSession session) throws QuartetException {
                    ICubeFormatter cubeFormatter = cube.getCubeFormatter();

                    // Hierarchies are visited by index from 0 to getHierarchyCount() - 1. Rows
                    // therefore appear in hierarchy order, and in level order within each
                    // hierarchy.
                    int hierCount = cube.getHierarchyCount();
                    for (int i = 0; i < hierCount; i++) {
                        IMdxHierarchy hier = cube.getHierarchy(i);
                        IMdxDimension dim = hier.getDimension();
                        String dimUName = MdxUtil.dimensionUniqueName(dim);
                        String hierUName = MdxUtil.hierarchyUniqueName(hier);

                        // For the measure hierarchy, the LEVEL_NAME and LEVEL_UNIQUE_NAME
                        // restrictions are tested against the literals Measures and
                        // [Measures].[Measures], not against the hierarchy's real level.
                        if (MdxUtil.isMeasureHierarchy(hier)) {
                            if (restrictionHelper.isAllowed(MDSchema_LevelsDefinition.DIMENSION_UNIQUE_NAME, dimUName)
                                    && restrictionHelper.isAllowed(MDSchema_LevelsDefinition.HIERARCHY_UNIQUE_NAME, hierUName)
                                    && restrictionHelper.isAllowed(MDSchema_LevelsDefinition.LEVEL_NAME, "Measures")
                                    && restrictionHelper.isAllowed(MDSchema_LevelsDefinition.LEVEL_UNIQUE_NAME, "[Measures].[Measures]")) {
                                writer.write(MDSchema_LevelsDefinition.CATALOG_NAME, catalog.getId());
                                writer.write(MDSchema_LevelsDefinition.CUBE_NAME, cube.getName());
                                writer.write(MDSchema_LevelsDefinition.DIMENSION_UNIQUE_NAME, dimUName);
                                writer.write(MDSchema_LevelsDefinition.HIERARCHY_UNIQUE_NAME, hierUName);
                                writer.write(MDSchema_LevelsDefinition.LEVEL_NAME, "Measures");
                                writer.write(MDSchema_LevelsDefinition.LEVEL_UNIQUE_NAME, "[Measures].[Measures]");

                                // The caption comes from the name of level 0, so the measure
                                // hierarchy must have at least one level. The same caption is also
                                // written as the description.
                                String caption = cubeFormatter.getLevelCaption(dim.getName(), hier.getName(), hier.getLevel(0).getName());
                                writer.write(MDSchema_LevelsDefinition.LEVEL_CAPTION, caption);
                                writer.write(MDSchema_LevelsDefinition.DESCRIPTION, caption);
                                writer.write(MDSchema_LevelsDefinition.LEVEL_NUMBER, 0);
                                // The cardinality covers the whole hierarchy, because all measures
                                // are reported under this one level.
                                writer.write(MDSchema_LevelsDefinition.LEVEL_CARDINALITY, PivotXmlaUtil.hierarchyCardinality(hier));
                                writer.write(MDSchema_LevelsDefinition.LEVEL_TYPE, ILevelInfo.LevelType.REGULAR.getCode());

                                // We don't have info here perhaps we should say that there are, and give the name of the function ?
                                writer.write(MDSchema_LevelsDefinition.CUSTOM_ROLLUP_SETTINGS, 0);

                                // We dont' have information on uniqueness, we could argue that the level is unique.
                                writer.write(MDSchema_LevelsDefinition.LEVEL_UNIQUE_SETTINGS, 0x0002);
                                // Both branches write visibility true and LEVEL_ORIGIN 5 for every
                                // level.
                                writer.write(MDSchema_LevelsDefinition.LEVEL_IS_VISIBLE, Boolean.TRUE);
                                writer.write(MDSchema_LevelsDefinition.LEVEL_ORIGIN, 5);
                                // The row index is read before next(), so it points at the row
                                // just filled.
                                track.add(writer.currentRow());

                                // End of write line
                                writer.next();
                            }
                        } else {
                            // The dimension and hierarchy restrictions are checked once per
                            // hierarchy, so a rejected hierarchy skips its whole level loop.
                            if (restrictionHelper.isAllowed(MDSchema_LevelsDefinition.DIMENSION_UNIQUE_NAME, dimUName)
                                    && restrictionHelper.isAllowed(MDSchema_LevelsDefinition.HIERARCHY_UNIQUE_NAME, hierUName)) {
                                final int levelCount = hier.getLevelCount();
                                // Levels are visited in index order j. The LEVEL_NUMBER written is
                                // l.getOrdinal(), not j.
                                for (int j = 0; j < levelCount; j++) {
                                    final IMdxLevel l = hier.getLevel(j);
                                    // The unique name is built from the level info before any
                                    // write, because the LEVEL_UNIQUE_NAME restriction needs it.
                                    final String levelUName = PivotXmlaUtil.uniqueName(l.getLevelInfo());

                                    if (restrictionHelper.isAllowed(MDSchema_LevelsDefinition.LEVEL_NAME, l.getName())
                                            && restrictionHelper.isAllowed(MDSchema_LevelsDefinition.LEVEL_UNIQUE_NAME, levelUName)) {
                                        writer.write(MDSchema_LevelsDefinition.CATALOG_NAME, catalog.getId());
                                        writer.write(MDSchema_LevelsDefinition.CUBE_NAME, cube.getName());
                                        writer.write(MDSchema_LevelsDefinition.DIMENSION_UNIQUE_NAME, dimUName);
                                        writer.write(MDSchema_LevelsDefinition.HIERARCHY_UNIQUE_NAME, hierUName);
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_NAME, l.getName());
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_UNIQUE_NAME, levelUName);

                                        String caption = cubeFormatter.getLevelCaption(dim.getName(), hier.getName(), l.getName());
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_CAPTION, caption);
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_NUMBER, l.getOrdinal());
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_CARDINALITY, PivotXmlaUtil.cardinality(l));
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_TYPE, l.getLevelInfo().getLevelType().getCode());

                                        // The comparison is exact and case-sensitive. A level
                                        // named ALL gets no SQL column name, but a level named All
                                        // does. For any other level, for example dimension Geo,
                                        // hierarchy City and level Town, the three names $Geo,
                                        // City and Town are quoted by MdxNamingUtil.quote and
                                        // wrapped as NAME( ... ).
                                        if (!l.getName().equals("ALL")) {
                                            String name = MdxNamingUtil.quote(new CharSequence[]{"$" + dim.getName(), hier.getName(), l.getName()});
                                            writer.write(MDSchema_LevelsDefinition.LEVEL_NAME_SQL_COLUMN_NAME, "NAME( " + name + " )");

                                        }
                                        // The description is resolved from the level info, the
                                        // caption just computed and the cube formatter.
                                        String desc = PivotXmlaUtil.getDescription(l.getLevelInfo(), caption, cubeFormatter);
                                        writer.write(MDSchema_LevelsDefinition.DESCRIPTION, desc);

                                        // We don't have info here perhaps we should say that there are, and give the name of the function ?
                                        writer.write(MDSchema_LevelsDefinition.CUSTOM_ROLLUP_SETTINGS, 0);

                                        // We don't have information on uniqueness, we could argue that the level is unique.
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_UNIQUE_SETTINGS, 0x0002);
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_IS_VISIBLE, Boolean.TRUE);
                                        writer.write(MDSchema_LevelsDefinition.LEVEL_ORIGIN, 5);
                                        track.add(writer.currentRow());

                                        // End of write line
                                        writer.next();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public String toString() {
                    // The request is appended so that a printed action shows which discovery
                    // request it serves.
                    return super.toString() + ": " + request;
                }
            }, null);
        } catch (QuartetException e) {
            // The checked exception is wrapped so that the failure propagates through the
            // unchecked signature.
            throw new QuartetRuntimeException(e);
        }

    }

    @Override
    public String getType() {
        // The rowset type string that this handler answers.
        return "MDSCHEMA_LEVELS";
    }
}
