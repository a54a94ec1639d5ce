/*
 * Answers an MDSCHEMA_KPIS discovery request for one catalog and cube by reading the KPI
 * descriptions held in the cube version's MDX context and writing one rowset row for each KPI that
 * passes the catalog, cube and KPI-name restrictions. Each raw description is wrapped in a
 * KpiMdxAdapter, which supplies the unique name, expressions, weight and parent that are written
 * out. Captions, descriptions and display folders are passed through the cube formatter first.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.logging.Logger;

/**
 * Implementation of the MDSCHEMA_KPIS XMLA request
 * 
 * 
 */
public class MDSchema_KPIsHandler extends APivotDiscoveryHandler {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 5230860813839796117L;
	/** Logger */
	static protected Logger logger = Logger.getLogger("syvirel.activepivot.xmla", "activepivot-xmla");

	/** Constructor. */
	public MDSchema_KPIsHandler() {
		super();
	}

	@Override
	protected void fillRowSet(IDiscovery request,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube) {
		// The context is looked up by the IMdxContext class key. A null result means this version
		// carries no KPI definitions, and the method then writes no rows at all.
		IMdxContext mdxContext = (IMdxContext) cube.getVersion().getContext().get(IMdxContext.class);

		// KPIs are taken from the MDX context value.
		if (mdxContext != null) {
			ICubeFormatter cubeFormatter = cube.getCubeFormatter();
			for (IKpiDescription rawKpi : mdxContext.getKpis()) {
				KpiMdxAdapter kpi = new KpiMdxAdapter(rawKpi);
				// The catalog and cube names are checked against the restrictions for every KPI,
				// so a restriction on either one rejects every row.
				String catalogName = catalog.getId();
				String cubeName = cube.getName();
				String kpiName = kpi.getUniqueName();

                // All three restrictions must pass. A KPI rejected by any of them gets no column
                // writes and no call to next().
                if (restrictionHelper.isAllowed(MDSchema_KPIsDefinition.CATALOG_NAME, catalogName)
                        && restrictionHelper.isAllowed(MDSchema_KPIsDefinition.CUBE_NAME, cubeName)
                        && restrictionHelper.isAllowed(MDSchema_KPIsDefinition.KPI_NAME, kpiName)) {
					writer.write(MDSchema_KPIsDefinition.CATALOG_NAME, catalogName);
					writer.write(MDSchema_KPIsDefinition.CUBE_NAME, cubeName);

					writer.write(MDSchema_KPIsDefinition.MEASUREGROUP_NAME, kpi.getMeasureGroup());
					writer.write(MDSchema_KPIsDefinition.KPI_NAME, kpiName);

					String caption = PivotXmlaUtil.getCaption(cubeFormatter, kpi);
					writer.write(MDSchema_KPIsDefinition.KPI_CAPTION, caption);

					String description = cubeFormatter.getDescription(kpi.getDescription());
					writer.write(MDSchema_KPIsDefinition.KPI_DESCRIPTION, description);

					String folder = cubeFormatter.getFolderCaption(kpi.getDisplayFolder());
					writer.write(MDSchema_KPIsDefinition.KPI_DISPLAY_FOLDER, folder);
					// The value expression is written without a null check, so each KPI is
					// expected to have a value description.
					writer.write(MDSchema_KPIsDefinition.KPI_VALUE, kpi.getValue().getExpression());

					// Goal, status and trend are optional. When one is null, its columns are left
					// unwritten for this row rather than written as null.
					IKpiGoalDescription goal = kpi.getGoal();
					if (goal != null)
						writer.write(MDSchema_KPIsDefinition.KPI_GOAL, goal.getExpression());

					IKpiStatusDescription status = kpi.getStatus();
					if (status != null) {
						writer.write(MDSchema_KPIsDefinition.KPI_STATUS, status.getExpression());
						writer.write(MDSchema_KPIsDefinition.KPI_STATUS_GRAPHIC, status.getGraphic());
					}

					IKpiTrendDescription trend = kpi.getTrend();
					if (trend != null) {
						writer.write(MDSchema_KPIsDefinition.KPI_TREND, trend.getExpression());
						writer.write(MDSchema_KPIsDefinition.KPI_TREND_GRAPHIC, trend.getGraphic());
					}

					writer.write(MDSchema_KPIsDefinition.KPI_WEIGHT, kpi.getWeight());

					writer.write(MDSchema_KPIsDefinition.KPI_PARENT_KPI_NAME, kpi.getParent());

					// Every row is written with SCOPE fixed at 1.
					writer.write(MDSchema_KPIsDefinition.SCOPE, 1);
					// next() closes the row. It is reached only for KPIs that passed the
					// restrictions.
					writer.next();
				}
			}

		}
	}

	@Override
	public String getType() {
		return "MDSCHEMA_KPIS";
	}
}
