package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;

import gnu.trove.list.array.TIntArrayList;

/**
 * Handler for the MDSCHEMA_MEASUREGROUP_DIMENSIONS request: one row per pair of dimension and
 * measure group that the dimension declares.
 */
public class MDSchema_MeasureGroup_DimensionsHandler extends APivotDiscoveryHandler {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 6519090088997827149L;

	/** Constructor. */
	public MDSchema_MeasureGroup_DimensionsHandler() {
		super();
	}

	/**
	 * Unsupported, use the method protected void fillRowSet(IDiscovery request, IRowWriter writer,
	 *             RestrictionHelper restrictionHelper, ICatalog catalog, IMdxCube cube, TIntArrayList
	 *             track) instead
	 */
	@Override
	protected void fillRowSet(final IDiscovery request,
			final IRowWriter writer,
			final RestrictionHelper restrictionHelper,
			final ICatalog catalog,
			final IMdxCube cube) {
		// Rows are only produced by the overload taking a tracking list; calling this one is an
		// error.
		throw new IllegalStateException();
	}

	/**
	 * Send to the writer all the rows that will fill the rowset.
	 * 
	 * @param request The request object containing request parameters + args
	 * @param writer An interface to write into the rowset.
	 * @param restrictionHelper A wrapper for the restriction object.
	 * @param catalog Current catalog
	 * @param cube Current cube
	 * @param track Tracking array
	 */
	@Override
	protected void fillRowSet(final IDiscovery request,
			final IRowWriter writer,
			final RestrictionHelper restrictionHelper,
			final ICatalog catalog,
			final IMdxCube cube,
			final TIntArrayList track) {

		try {
			// The walk over dimensions runs inside a synchronized action on the cube version.
			ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ActivePivotSyncUtils.ANoArgAction() {
				@Override
				public void execute(IActivePivotSession session) throws QuartetException {
					int dimCount = cube.getDimensionCount();
					for (int i = 0; i < dimCount; i++) {
						IMdxDimension d = cube.getDimension(i);
						String dimUName = MdxUtil.dimensionUniqueName(d);
						// A dimension yields one row per group it lists; a dimension with no
						// groups yields no row.
						for (String measureGroup : d.getDimensionInfo().getGroups()) {
							// Both measure group and dimension unique name must pass the
							// restrictions.
							if (restrictionHelper.isAllowed(MDSchema_MeasureGroup_DimensionsDefinition.MEASUREGROUP_NAME, measureGroup) &&
									restrictionHelper.isAllowed(MDSchema_MeasureGroup_DimensionsDefinition.DIMENSION_UNIQUE_NAME, dimUName)) {
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.CATALOG_NAME, catalog.getId());
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.CUBE_NAME, cube.getName());

								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.MEASUREGROUP_NAME, measureGroup);
								// Both cardinalities are always reported as "MANY" and no
								// dimension is reported as a fact dimension.
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.MEASUREGROUP_CARDINALITY, "MANY");
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.DIMENSION_UNIQUE_NAME, dimUName);
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.DIMENSION_CARDINALITY, "MANY");
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.DIMENSION_IS_VISIBLE, d.getDimensionInfo()
										.isVisible());
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.DIMENSION_IS_FACT_DIMENSION, false);
								// DIMENSION_CARDINALITY is written a second time with the same
								// value.
								writer.write(MDSchema_MeasureGroup_DimensionsDefinition.DIMENSION_CARDINALITY, "MANY");

								// End of write line
								track.add(writer.currentRow());
								// Closes the row after its index was tracked.
								writer.next();
							}
						}
					}
				}

				@Override
				public String toString() {
					return super.toString() + ": " + request;
				}
			}, null);
		} catch (QuartetException e) {
			// Checked failures of the action are rethrown unchecked.
			throw new QuartetRuntimeException(e);
		}

	}

	@Override
	public String getType() {
		return "MDSCHEMA_MEASUREGROUP_DIMENSIONS";
	}
}
