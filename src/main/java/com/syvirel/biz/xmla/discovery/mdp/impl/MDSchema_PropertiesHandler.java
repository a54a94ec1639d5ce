/*
 * Builds the MDSCHEMA_PROPERTIES discover rows for one cube. The six-argument fillRowSet runs an
 * action against the cube's version and reads the PROPERTY_TYPE restriction as bit flags. Bit 1
 * walks every hierarchy and level that the dimension and hierarchy restrictions allow, writing one
 * member-property row per member-property name. Bit 2 writes a fixed set of cell-property rows.
 * Both row writers fill columns on the shared IRowWriter and then call next(), so each row's
 * columns must be written before its next().
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.constants.DBTYPEENUM;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.MDProperty;
import com.syvirel.biz.xmla.impl.MDSchema_Property_Static;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

/**
 * MDSCHEMA_PROPERTIES discover request handler.
 */
@SuppressWarnings("javadoc")
public class MDSchema_PropertiesHandler extends APivotDiscoveryHandler {

	private static final long serialVersionUID = -5549565982379363515L;

	@Override
	protected void fillRowSet(final IDiscovery request, final IRowWriter writer, final RestrictionHelper restrictionHelper, final ICatalog catalog, final IMdxCube cube, TIntArrayList track) {
		try {
			// The session handed to execute belongs to the cube's version, so the pivot id written
			// below is that version's id; a QuartetException thrown inside the action is caught
			// further down.
			ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ActivePivotSyncUtils.ANoArgAction() {
				public void execute(IActivePivotSession session) throws QuartetException {
					//Get current version
					IActivePivotVersion pivot  = session.getActivePivot();


					// With no PROPERTY_TYPE restriction this is null, and the request is treated
					// as asking for member properties only (type 1).
					Collection<Object> restrictions = restrictionHelper.getRestriction(MDSchema_PropertiesDefinition.PROPERTY_TYPE);
					if (restrictions==null) {
						restrictions = new LinkedList<Object>();
						restrictions.add((short)1);
					}
					for (Object ptyType : restrictions) {
						// Each restriction value is cast to Short, so a value of any other type
						// fails with a ClassCastException; each listed value is handled on its
						// own, so a repeated value writes its rows again.
						short val = (Short) ptyType;
						// The value is a bit mask: 1 gives member rows, 2 gives cell rows, 3 gives
						// member rows followed by cell rows, and 0 gives nothing.
						if ((val & 1) == 1) {
							int hierCount = cube.getHierarchyCount();
							for (int i=0;i<hierCount;i++) {
								IMdxHierarchy hier = cube.getHierarchy(i);
								String dUName = MdxUtil.dimensionUniqueName(hier.getDimension());
								String hUName = MdxUtil.hierarchyUniqueName(hier);

								// A hierarchy refused by either restriction is skipped together
								// with all its levels.
								if ((restrictionHelper.isAllowed(MDSchema_PropertiesDefinition.DIMENSION_UNIQUE_NAME, dUName)) && 
										(restrictionHelper.isAllowed(MDSchema_PropertiesDefinition.HIERARCHY_UNIQUE_NAME, hUName))) {
									int levelCount = hier.getLevelCount();
									for (int j=0;j<levelCount;j++) {
										IMdxLevel l = hier.getLevel(j);
										String lUName = PivotXmlaUtil.uniqueName(l.getLevelInfo());

										// A level whose map is null or empty writes no rows.
										Map<String, IProperty> memberProperties = l.getLevelInfo().getMemberProperties();
										if (memberProperties!=null) {
											for (String memberProperty : memberProperties.keySet()) {
												// Only the map's keys are used; each name is wrapped
												// with XmlaTypes.Unknown, so the data-type columns
												// come from that type, not from the IProperty
												// values.
												writeMemberProperty(	catalog, 
														pivot.getId(), 
														dUName, 
														hUName, 
														lUName, 
														new MDProperty(memberProperty, XmlaTypes.Unknown), 
														writer);
											}

										}

									}	
								}
							}

						}

						// These nine rows are the same for every cube and are written in this
						// order.
						if ((val & 2) == 2) {
							writeCellProperty(MDSchema_Property_Static.VALUE, writer);
							writeCellProperty(MDSchema_Property_Static.FORMAT_STRING, writer);
							writeCellProperty(MDSchema_Property_Static.BACK_COLOR, writer);
							writeCellProperty(MDSchema_Property_Static.FORE_COLOR, writer);
							writeCellProperty(MDSchema_Property_Static.FONT_NAME, writer);
							writeCellProperty(MDSchema_Property_Static.FONT_SIZE, writer);
							writeCellProperty(MDSchema_Property_Static.FONT_FLAGS, writer);
							writeCellProperty(MDSchema_Property_Static.CELL_ORDINAL, writer);
							writeCellProperty(MDSchema_Property_Static.FORMATTED_VALUE, writer);
						}
					}
				}
				@Override
				public String toString() {
					// Appending the request lets a printed action show which discover request it
					// serves.
					return super.toString() + ": " +  request;
				}
			},null);
		} catch (QuartetException e) {
			// The checked exception is wrapped because fillRowSet declares none.
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	protected void fillRowSet(final IDiscovery request, final IRowWriter writer, final RestrictionHelper restrictionHelper, final ICatalog catalog, final IMdxCube cube) {
		// Delegates with a null track.
		fillRowSet(request, writer, restrictionHelper, catalog, cube, null);

	}

	/**
	 * Writes one full member-property row: PROPERTY_TYPE is fixed at 1, the caption falls back to
	 * the name, and the type columns are derived from the property's DBTYPEENUM.
	 */
	protected void writeMemberProperty(ICatalog catalog, String pivotId, String dimUName, String hUName, String levelUName, IMDProperty property, IRowWriter writer) {
		DBTYPEENUM dbType = property.getDataType().getDBType();

		writer.write(MDSchema_PropertiesDefinition.CATALOG_NAME, catalog.getId());
		writer.write(MDSchema_PropertiesDefinition.CUBE_NAME, pivotId);
		writer.write(MDSchema_PropertiesDefinition.DIMENSION_UNIQUE_NAME,dimUName);
		writer.write(MDSchema_PropertiesDefinition.HIERARCHY_UNIQUE_NAME,hUName);
		writer.write(MDSchema_PropertiesDefinition.LEVEL_UNIQUE_NAME,levelUName);
		writer.write(MDSchema_PropertiesDefinition.PROPERTY_NAME, property.getName());
		writer.write(MDSchema_PropertiesDefinition.PROPERTY_CAPTION, property.getCaption()!=null ? property.getCaption() : property.getName());
		writer.write(MDSchema_PropertiesDefinition.PROPERTY_TYPE, 1);
		writer.write(MDSchema_PropertiesDefinition.DATA_TYPE, dbType.getIntValue());
		// Variable-length types report 0 here; every other type reports null.
		writer.write(MDSchema_PropertiesDefinition.CHARACTER_MAXIMUM_LENGTH, dbType.hasVariableLength()?0:null);
		// -1 is the "not applicable" marker for precision and scale and becomes null in the row.
		writer.write(MDSchema_PropertiesDefinition.NUMERIC_PRECISION, dbType.getNumericPrecision() == -1 ? null : dbType.getNumericPrecision());
		writer.write(MDSchema_PropertiesDefinition.NUMERIC_SCALE,dbType.getNumericScale() == -1 ? null : dbType.getNumericScale());
		writer.write(MDSchema_PropertiesDefinition.PROPERTY_CONTENT_TYPE, 0);

		writer.next();

	}

	/**
	 * Cell rows fill only the type, name, caption and data type columns; catalog, cube, dimension,
	 * hierarchy and level columns are not written.
	 */
	protected void writeCellProperty(IMDProperty property, IRowWriter writer) {
		DBTYPEENUM dbType = property.getDataType().getDBType();
		writer.write(MDSchema_PropertiesDefinition.PROPERTY_TYPE, 2);
		writer.write(MDSchema_PropertiesDefinition.PROPERTY_NAME, property.getName());
		writer.write(MDSchema_PropertiesDefinition.PROPERTY_CAPTION, property.getCaption()!=null ? property.getCaption() : property.getName());
		writer.write(MDSchema_PropertiesDefinition.DATA_TYPE, dbType.getIntValue());
		writer.next();
	}

	@Override
	public String getType() {
		// Must equal the MDSCHEMA_PROPERTIES key under which DiscoveryHandlerExtendedPlugin
		// registers this class.
		return "MDSCHEMA_PROPERTIES";
	}

}
