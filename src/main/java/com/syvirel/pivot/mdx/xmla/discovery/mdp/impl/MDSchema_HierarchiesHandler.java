/*
 * Builds MDSCHEMA_HIERARCHIES rows, one for each hierarchy of each cube dimension that passes
 * restrictions on dimension unique name, hierarchy name, hierarchy unique name and visibility. The
 * walk runs inside ActivePivotSyncUtils.activePivotSyncExec for the cube's version, and a checked
 * QuartetException is rethrown as QuartetRuntimeException. Only the overload that takes a track
 * list does the work. It appends the row index of each written row to track, while the
 * five-argument overload just throws.
 */
package com.syvirel.pivot.mdx.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_HierarchiesDefinition;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import gnu.trove.list.array.TIntArrayList;

/**
 * <p>MD SCHEMA_HIERARCHIES discovery handler.</p>
 * 
 */
public class MDSchema_HierarchiesHandler extends APivotDiscoveryHandler {

	/** Serial Version UID */
	private static final long serialVersionUID = 318396257815961150L;
	
	/** Default constructor */
	public MDSchema_HierarchiesHandler() { }
	
	/**
	 * Both cube and track must be non-null: cube.getVersion() is called first, and track.add runs
	 * for every written row with no null check.
	 */
	@Override
	protected void fillRowSet(
			final IDiscovery request,
			final IRowWriter writer,
			final RestrictionHelper restrictionHelper,
			final ICatalog catalog,
			final IMdxCube cube, final TIntArrayList track) {

		try {
			// Passes the action and a null final argument; rows are written only while the
			// action's execute runs.
			ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ActivePivotSyncUtils.ANoArgAction() {
												
				@Override
				public void execute(IActivePivotSession session) throws QuartetException {

					// The formatter is fetched once and then used for the captions, descriptions
					// and folders of all hierarchies.
					final ICubeFormatter cubeFormatter = cube.getCubeFormatter();
				
					for (int j = 0; j < cube.getDimensionCount(); j++) {
						IMdxDimension dim = cube.getDimension(j);

						String dimUName = MdxUtil.dimensionUniqueName(dim);
						IDimension.DimensionType dimensionType = dim.getDimensionInfo().getDimensionType();

						for (int i = 0; i < dim.getHierarchyCount(); i++) {
							IMdxHierarchy hier = dim.getHierarchy(i);
							String hierUName = MdxUtil.hierarchyUniqueName(hier);
							// The dimension name is used to look up the hierarchy caption
							String dimName = dim.getName();
							
							// Visibility is coded as 1 for visible and 2 for hidden, the values
							// that the bit restriction on HIERARCHY_VISIBILITY is tested against
							// below.
							int hierVisibility = hier.getHierarchyInfo().isVisible() ? 1 : 2;

							// Check restrictions
							if (restrictionHelper.isAllowed(MDSchema_HierarchiesDefinition.DIMENSION_UNIQUE_NAME, dimUName) &&
									restrictionHelper.isAllowed(MDSchema_HierarchiesDefinition.HIERARCHY_NAME, hier.getName()) &&
									restrictionHelper.isAllowed(MDSchema_HierarchiesDefinition.HIERARCHY_UNIQUE_NAME, hierUName) &&
									restrictionHelper.isBitAllowed(MDSchema_HierarchiesDefinition.HIERARCHY_VISIBILITY.getName(), hierVisibility)) {
								// Write

								writer.write(MDSchema_HierarchiesDefinition.CATALOG_NAME, catalog.getId());
								writer.write(MDSchema_HierarchiesDefinition.CUBE_NAME, cube.getName());
								writer.write(MDSchema_HierarchiesDefinition.DIMENSION_UNIQUE_NAME, dimUName);
								writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_NAME, hier.getName());
								writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_UNIQUE_NAME, hierUName);
								// The caption is looked up by dimension name plus hierarchy name.
								// It is reused as an input to the description at the next steps.
								String caption = cubeFormatter.getHierarchyCaption(dimName, hier.getName());
								writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_CAPTION, caption);
								writer.write(MDSchema_HierarchiesDefinition.DIMENSION_TYPE, dimensionType.getCode());

								writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_CARDINALITY, PivotXmlaUtil.hierarchyCardinality(hier));

								String allMember = MdxUtil.allMemberName(hier);

								// ALL_MEMBER is left unset for hierarchies whose all-member name
								// is null.
								if (allMember != null)
									writer.write(MDSchema_HierarchiesDefinition.ALL_MEMBER, allMember);

								String defaultMemberUniqueName = PivotXmlaUtil.getDefaultMemberUniqueName(hier);

								writer.write(MDSchema_HierarchiesDefinition.DEFAULT_MEMBER, defaultMemberUniqueName);

								// The description is derived from the hierarchy info, with the
								// caption and formatter passed in.
								String desc = PivotXmlaUtil.getDescription(hier.getHierarchyInfo(), caption, cubeFormatter);

								writer.write(MDSchema_HierarchiesDefinition.DESCRIPTION, desc);
								
								// From here on, structure, virtual, read-write, unique settings,
								// shared and origin get the same fixed values for every hierarchy.
								writer.write(MDSchema_HierarchiesDefinition.STRUCTURE, 0);
								writer.write(MDSchema_HierarchiesDefinition.IS_VIRTUAL, false);
								writer.write(MDSchema_HierarchiesDefinition.IS_READWRITE, false);
								writer.write(MDSchema_HierarchiesDefinition.DIMENSION_UNIQUE_SETTINGS, 2);
								// Dimension visibility is read through the hierarchy info's
								// dimension info, so it can differ from HIERARCHY_IS_VISIBLE.
								writer.write(MDSchema_HierarchiesDefinition.DIMENSION_IS_VISIBLE, hier.getHierarchyInfo().getDimensionInfo().isVisible());
								writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_ORDINAL, hier.getOrdinal());
								writer.write(MDSchema_HierarchiesDefinition.DIMENSION_IS_SHARED, true);
								writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_IS_VISIBLE, hier.getHierarchyInfo().isVisible());
								writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_ORIGIN, 5);		
								String folder = cubeFormatter.getFolderCaption(hier.getHierarchyInfo().getFolder());
								// The display folder column is omitted when the formatter returns
								// null for the folder.
								if(folder != null){
									writer.write(MDSchema_HierarchiesDefinition.HIERARCHY_DISPLAY_FOLDER, folder);
								}
								// The index is taken before next(), so track records the row just
								// filled and not the following one.
								track.add(writer.currentRow());	
								writer.next();
							}
						}
					}
				}

				@Override
				public String toString() {
					// Appends the request to the default object string of the action.
					return super.toString() + ": " + request;
				}
			}, null);

		} catch (QuartetException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	protected void fillRowSet(
			IDiscovery request,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube) {
		// Always throws, so callers must use the overload with a track list.
		throw new IllegalStateException();
	}

	@Override
	public String getType() {
		return "MDSCHEMA_HIERARCHIES";
	}	

}
