/*
 * Answers MDSCHEMA_MEASUREGROUPS by collecting the measure group names carried by a cube's
 * measures and writing one row per group that passes the MEASUREGROUP_NAME restriction.
 * makeRowWriter wraps the base row writer in a decorator that keeps, for each cube name, the set
 * of groups already written. fillRowSet uses that set so a group shared by many measures is
 * written only once per cube. Because the set lives in the writer, deduplication spans every
 * fillRowSet call made with the same writer instance. Only the six-argument fillRowSet works,
 * because the five-argument variant always throws.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowSet;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;

import gnu.trove.list.array.TIntArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MDSchema_MeasureGroupsHandler extends APivotDiscoveryHandler {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 6519090088997827149L;

	/** Constructor. */
	public MDSchema_MeasureGroupsHandler() {
		super();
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
			ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ActivePivotSyncUtils.ANoArgAction() {
				@Override
				public void execute(IActivePivotSession session) throws QuartetException {
					// A null measure list ends the action without writing any rows.
					List<IMdxFixedMember> measures = cube.retrieveMeasures(false, false, true);
					if (measures == null)
						return;

					String cubeName = cube.getName();
					ICubeFormatter formatter = cube.getCubeFormatter();

					for (IMdxFixedMember mm : measures) {
						// The double cast expects every returned measure to be an IMdxPivotMember
						// backed by an IMeasureMember. Any other type fails with a
						// ClassCastException.
						IMeasureMember apMM = (IMeasureMember) ((IMdxPivotMember) mm).getActivePivotMember();
						String uname = apMM.getGroup();
						// Measures without a group produce no row.
						if (uname != null) {
							boolean addRow;
							// Only write each measure group once per cube
							if (writer instanceof IMeasureGroupRowWriter) {
								// Set.add returns false for a group already recorded for this
								// cube. For example, if measures a and b are both in group Sales,
								// a records Sales and gets a row, while b gets false and is
								// skipped.
								addRow = ((IMeasureGroupRowWriter) writer).getCubeMeasureGroups(cubeName).add(uname);
							} else {
								// Any other writer has no memory of earlier groups, so each
								// measure that has a group gets its own row.
								addRow = true;
							}
							if (addRow && restrictionHelper.isAllowed(MDSchema_MeasureGroupsDefinition.MEASUREGROUP_NAME, uname)) {
								writer.write(MDSchema_DimensionsDefinition.CATALOG_NAME, catalog.getId());
								writer.write(MDSchema_DimensionsDefinition.CUBE_NAME, cubeName);
								writer.write(MDSchema_MeasureGroupsDefinition.MEASUREGROUP_NAME, uname);
								String caption = formatter.getMeasureGroupCaption(uname);
								// The formatted group caption is written as both the description
								// and the caption.
								writer.write(MDSchema_MeasureGroupsDefinition.DESCRIPTION, caption);
								writer.write(MDSchema_MeasureGroupsDefinition.MEASUREGROUP_CAPTION, caption);

								// End of write line
								track.add(writer.currentRow());
								// The row index was added to track before next(), so it refers to
								// the row just written.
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
			throw new QuartetRuntimeException(e);
		}
	}

	/**
	 * Unsupported, use the method protected void fillRowSet(IDiscovery request, IRowWriter writer, RestrictionHelper
	 *             restrictionHelper, ICatalog catalog, IMdxCube cube, TIntArrayList track) instead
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

	@Override
	public String getType() {
		return "MDSCHEMA_MEASUREGROUPS";
	}

	@Override
	protected IMeasureGroupRowWriter makeRowWriter(RowSet rowset) {
		// Anonymous decorator that forwards every IRowWriter call to the writer built by the
		// superclass. Its only addition is the map from cube name to groups already written.
		return new IMeasureGroupRowWriter() {
			/** Map from cube name to measure groups */
			protected final Map<String, Set<String>> cubeToMeasuresGroups = new HashMap<>();
			/** Parent row writer */
			protected final IRowWriter decorated = MDSchema_MeasureGroupsHandler.super.makeRowWriter(rowset);

			@Override
			public Set<String> getCubeMeasureGroups(String pivotName) {
				// The set for a cube name is created empty the first time that name is asked for.
				// The returned set is the one stored in the map, so additions made through it
				// persist across calls.
				Set<String> measureGroups = cubeToMeasuresGroups.get(pivotName);
				if (measureGroups == null) {
					measureGroups = new HashSet<>();
					cubeToMeasuresGroups.put(pivotName, measureGroups);
				}
				return measureGroups;
			}

			@Override
			public void write(IRowsetColumn column, Object value) {
				decorated.write(column, value);
			}

			@Override
			public void write(int columnIndex, Object value) {
				decorated.write(columnIndex, value);
			}

			@Override
			public void write(String columnName, Object value) {
				decorated.write(columnName, value);
			}

			@Override
			public void copy(int fromRow) {
				decorated.copy(fromRow);
			}

			@Override
			public int currentRow() {
				return decorated.currentRow();
			}

			@Override
			public void next() {
				decorated.next();
			}
		};
	}

	/**
	 * A special row writer that holds internal properties
	 */
	protected interface IMeasureGroupRowWriter extends IRowWriter {
		/**
		 * Returns the live, mutable set of group names already written for the given cube name.
		 */
		Set<String> getCubeMeasureGroups(String pivotName);
	}
}
