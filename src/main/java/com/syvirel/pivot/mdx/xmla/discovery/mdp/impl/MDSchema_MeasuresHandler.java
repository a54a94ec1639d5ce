/*
 * Builds MDSCHEMA_MEASURES rows for the measures the cube returns from retrieveMeasures. Each
 * measure is filtered by name, unique name and visibility. It is then written with caption,
 * description, group, folder, expression, aggregator code and, when it is a literal, its format
 * string. Calculated measures get code 127. Aggregated measures map the aggregation function key
 * SUM, COUNT, MIN, MAX or AVG to 1, 2, 3, 4 or 5, and every other measure gets 0. The
 * five-argument overload delegates with a null track, so no row indices are recorded.
 */
package com.syvirel.pivot.mdx.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.constants.DBTYPEENUM;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MeasuresDefinition;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.statement.IExpression;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * <p>MD SCHEMA_MEASURES discovery handler.</p>
 */
public class MDSchema_MeasuresHandler extends APivotDiscoveryHandler {

    /** Serial Version UID */
    private static final long serialVersionUID = -5549565982379363515L;

    /** MDMEASURE_AGGR_UNKNOWN - unknown aggregator */
    public static final int MDMEASURE_AGGR_UNKNOWN = 0;
    /** MDMEASURE_AGGR_SUM - SUM aggregator */
    public static final int MDMEASURE_AGGR_SUM = 1;
    /** MDMEASURE_AGGR_COUNT - COUNT aggregator */
    public static final int MDMEASURE_AGGR_COUNT = 2;
    /** MDMEASURE_AGGR_MIN - MIN aggregator */
    public static final int MDMEASURE_AGGR_MIN = 3;
    /** MDMEASURE_AGGR_MAX - MAX aggregator */
    public static final int MDMEASURE_AGGR_MAX = 4;
    /** MDMEASURE_AGGR_AVG - AVG aggregator */
    public static final int MDMEASURE_AGGR_AVG = 5;
    /** MDMEASURE_AGGR_VAR - VAR aggregator */
    public static final int MDMEASURE_AGGR_VAR = 6;
    /** MDMEASURE_AGGR_STD - STD aggregator */
    public static final int MDMEASURE_AGGR_STD = 7;

    /** MDMEASURE_AGGR_CALCULATED - calculated measure */
    public static final int MDMEASURE_AGGR_CALCULATED = 127;


    /**
     * <p> Default constructor. </p>
     *
     */
    public MDSchema_MeasuresHandler() {
    }


    @Override
    protected void fillRowSet(IDiscovery request, IRowWriter writer, RestrictionHelper restrictionHelper, ICatalog catalog,
            IMdxCube cube) {
        // A null track means the tracking step is skipped for every row.
        fillRowSet(request, writer, restrictionHelper, catalog, cube, null);
    }


    @Override
    protected void fillRowSet(
            IDiscovery request,
            IRowWriter writer,
            RestrictionHelper restrictionHelper,
            ICatalog catalog,
            IMdxCube cube, TIntArrayList track) {

        // The third flag is true exactly when the MEASURE_VISIBILITY restriction rejects the
        // hidden value 2; the first two flags are fixed as false and true.
        List<IMdxFixedMember> measures = cube.retrieveMeasures(false, true,
                !restrictionHelper.isBitAllowed(MDSchema_MeasuresDefinition.MEASURE_VISIBILITY.getName(),  2));

        // A null measure list produces an empty rowset rather than an error.
        if(measures == null){ return; }

        ICubeFormatter formatter = cube.getCubeFormatter();
        // Build rows
        for (IMdxFixedMember measureMdxMember : measures) {

            String uniqueName = Members.uniqueName(measureMdxMember);

            boolean visible = PivotXmlaUtil.isVisible(measureMdxMember);

            // Uses the same 1 for visible and 2 for hidden coding as the bit restriction checked
            // below.
            int measureVisibility = visible ? 1 : 2;

            // Check restrictions
            if (!restrictionHelper.isAllowed(MDSchema_MeasuresDefinition.MEASURE_NAME, measureMdxMember.getName()))
                continue;
            if (!restrictionHelper.isAllowed(MDSchema_MeasuresDefinition.MEASURE_UNIQUE_NAME, uniqueName))
                continue;
            // Each measure is still checked against its own visibility code, whatever was asked of
            // retrieveMeasures.
            if (!restrictionHelper.isBitAllowed(MDSchema_MeasuresDefinition.MEASURE_VISIBILITY.getName(), measureVisibility))
                continue;

            // Write
            writer.write(MDSchema_MeasuresDefinition.CATALOG_NAME, catalog.getId());
            writer.write(MDSchema_MeasuresDefinition.CUBE_NAME, cube.getName());

            writer.write(MDSchema_MeasuresDefinition.MEASURE_NAME, measureMdxMember.getName());
            writer.write(MDSchema_MeasuresDefinition.MEASURE_UNIQUE_NAME, uniqueName);

            // The caption also feeds the description and is written again as
            // MEASURE_UNQUALIFIED_CAPTION.
            String caption = PivotXmlaUtil.getCaption(measureMdxMember);
            writer.write(MDSchema_MeasuresDefinition.MEASURE_CAPTION, caption);


            String description = PivotXmlaUtil.getDescription(measureMdxMember, caption, formatter);

            String measureGroupName = PivotXmlaUtil.getMeasureGroup(measureMdxMember);

            String folderName = PivotXmlaUtil.getFolderCaption(measureMdxMember, formatter);

            // May be null; EXPRESSION is then left unset further down.
            String expression = PivotXmlaUtil.getExpression(measureMdxMember);

            if (!measureMdxMember.isCalculated()) {

                // Every non-calculated measure must be an IMdxPivotMember whose pivot member is an
                // IMeasureMember, or these casts throw ClassCastException.
                IMeasureMember apMeasureMember = (IMeasureMember) ((IMdxPivotMember) measureMdxMember).getActivePivotMember();

                if (apMeasureMember instanceof IAggregatedMeasure) {
                    // The key is matched with equals against string literals. For example, the key
                    // "COUNT" writes 2, and any key not listed writes 0.
                    Object key = ((IAggregatedMeasure) apMeasureMember).getAggregation().getAggregationFunction().key();

                    if ("SUM".equals(key))
                        writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDMEASURE_AGGR_SUM);
                    else if ("MIN".equals(key))
                        writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDMEASURE_AGGR_MIN);
                    else if ("MAX".equals(key))
                        writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDMEASURE_AGGR_MAX);
                    else if ("AVG".equals(key))
                        writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDMEASURE_AGGR_AVG);
                    else if ("COUNT".equals(key))
                        writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDMEASURE_AGGR_COUNT);
                    else
                        writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDMEASURE_AGGR_UNKNOWN);
                } else {
                    // A pivot measure that is not an IAggregatedMeasure gets the unknown code 0.
                    writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDMEASURE_AGGR_UNKNOWN);
                }

            } else {
                // Calculated measures get 127 without looking at their expression.
                writer.write(MDSchema_MeasuresDefinition.MEASURE_AGGREGATOR, MDSchema_MeasuresHandler.MDMEASURE_AGGR_CALCULATED);
            }

            if (expression != null) {
                writer.write(MDSchema_MeasuresDefinition.EXPRESSION, expression);
            }

            // The data type, precision 16 and scale 255 are fixed for every measure, whatever its
            // real values.
            writer.write(MDSchema_MeasuresDefinition.DATA_TYPE,
                    DBTYPEENUM.DBTYPE_VARIANT.getIntValue());
            writer.write(MDSchema_MeasuresDefinition.NUMERIC_PRECISION, 16);
            writer.write(MDSchema_MeasuresDefinition.NUMERIC_SCALE, 255);
            writer.write(MDSchema_MeasuresDefinition.DESCRIPTION, description);

            writer.write(MDSchema_MeasuresDefinition.MEASURE_IS_VISIBLE, visible);
            writer.write(MDSchema_MeasuresDefinition.MEASURE_UNQUALIFIED_CAPTION, caption);
            if (null != measureGroupName) {
                writer.write(MDSchema_MeasuresDefinition.MEASUREGROUP_NAME, measureGroupName);
            }

            // Unlike the measure group, the folder column is always written, with an empty string
            // when no folder caption exists.
            writer.write(MDSchema_MeasuresDefinition.MEASURE_DISPLAY_FOLDER, null != folderName ? folderName : "");

            // Looks up the FORMAT_STRING cell property for this measure, passing false as the
            // final flag.
            IExpression exp = cube.getCellProperty(measureMdxMember, MdxCellProperty.FORMAT_STRING.getName(), false);

            // Only a literal scalar format is written; a null or computed format expression leaves
            // DEFAULT_FORMAT_STRING unset.
            if (exp!=null && FunctionUtil.isLiteralScalar(exp)) {

                writer.write(MDSchema_MeasuresDefinition.DEFAULT_FORMAT_STRING, FunctionUtil.asLiteralScalar(exp));
            }
            // The index is taken before next(), so it names the row just filled.
            if(track != null){
                track.add(writer.currentRow());
            }
            writer.next();

        }
    }


    @Override
    public String getType() {
        return "MDSCHEMA_MEASURES";
    }

}
