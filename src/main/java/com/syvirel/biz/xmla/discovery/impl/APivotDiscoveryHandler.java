package com.syvirel.biz.xmla.discovery.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.IXmlaContext;
import com.syvirel.biz.xmla.IXmlaHandler;
import com.syvirel.biz.xmla.impl.LoggingXMLA;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowSet;
import com.syvirel.fwk.Registry;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 *
 * Abstract class to implement a {@link IPivotDiscoveryHandler}. Takes care of the catalogs/cubes enumeration and provides a template method to implement for each into which some information extracted from MultiVersionActivePivot instances can be added if required.
 *
 */
public abstract class APivotDiscoveryHandler implements IPivotDiscoveryHandler {

	/**
	 *  Serialization ID
	 */
	private static final long serialVersionUID = 3616936900632151940L;

	/**
	 * This is a bit flag; it can be combined with NOT_VISIBLE_BIT in a single int mask (1 | 2 =
	 * 3).
	 */
	protected static final int VISIBILITY_BIT = 1;

	protected static final int NOT_VISIBLE_BIT = 2;

	/**
	 * The Rowset Definition used to create the record written
	 */
	protected IRowsetDefinition rowsetDefinition;

	/**
	 * AcivePivot Manager
	 */
	protected IActivePivotManager manager;

	/**
	 * {@link IXmlaHandler}
	 */
	protected IXmlaHandler xmlaHandler;

	/**
	 * @see IPivotDiscoveryHandler#setXmlaHandler(IXmlaHandler)
	 */
	@Override
	public void setXmlaHandler(IXmlaHandler xmlaHandler) {
		this.xmlaHandler = xmlaHandler;
	}

	/**
	 * @see IPivotDiscoveryHandler#setActivePivotManager(IActivePivotManager)
	 */
	@Override
	public void setActivePivotManager(IActivePivotManager manager) {
		this.manager = manager;
	}

	/**
	 * @return the Rowset Definition associated to this handler
	 */
	public IRowsetDefinition getAssociatedRowsetDefinition() {
		// The definition is resolved once from the registry by type and then cached. If no
		// definition is registered it stays null, and the lookup runs again on the next call.
		if (rowsetDefinition == null) {
			rowsetDefinition = Registry.getPlugin(IRowsetDefinition.class).valueOf(getType());
		}

		return rowsetDefinition;
	}

	/**
	 * Create an empty RowSet
	 * @return an empty RowSet
	 */
	protected RowSet createRowset() {
		return new RowSet(getAssociatedRowsetDefinition());
	}

	/**
	 * Create a RestrictionHelper
	 *
	 * @param discovery the discovery containing the request
	 * @return {@link RestrictionHelper}
	 */
	protected RestrictionHelper createRestrictionHelper(IDiscovery discovery) {
		return new RestrictionHelper(discovery.getRestrictions(), getAssociatedRowsetDefinition());
	}

	/**
	 *
	 * @param discovery {@link IDiscovery}
	 * @param context {@link IXmlaContext}
	 * @param catalogIdColumn CatalogName Rowset column (or the RowsetColumn used as the CatalogName Rowset column)
	 * @return the collection of {@link ICatalog} corresponding to this Discovery.
	 */
	protected Collection<ICatalog> getCatalogs(IDiscovery discovery,
			IXmlaContext context,
			IRowsetColumn catalogIdColumn) {
		// The result can be null when there is no manager or the Catalog property names an unknown
		// catalog. Callers treat null like an empty collection.
		Collection<ICatalog> catalogs;

		if (manager == null) {
			catalogs = null;
		} else if (discovery.getRestrictions().containsKey(catalogIdColumn.getName())){
			catalogs = new HashSet<ICatalog>();

			// The restriction values are taken to be strings holding catalog ids, which are the
			// keys of the manager's catalog map.
			for (String restrictionCatalog :(List<String>)(List)discovery.getRestrictions().get(catalogIdColumn.getName())){
				ICatalog restrictionCat = manager.getCatalogs().get(restrictionCatalog);
				if (null != restrictionCat) {
					catalogs.add(restrictionCat);
				}
			}
		} else if (discovery.getProperties().containsKey("Catalog")) {
			catalogs = new HashSet<ICatalog>();

			String propertyCat = (String)discovery.getProperties().get("Catalog");
			if (manager.getCatalogs().containsKey(propertyCat)){
				catalogs.add(manager.getCatalogs().get(propertyCat));
				// Special case of DBSCHEMA_CATALOGS query: an unknown catalog property returns all catalogs
			} else if (discovery.getRequestType().equals("DBSCHEMA_CATALOGS")) {
				// This returns a live view of the manager's catalog map, not a copy.
				catalogs = manager.getCatalogs().values();
			} else {
				catalogs = null;
			}
		} else {
			// With neither a restriction nor a Catalog property, every catalog is returned.
			catalogs = manager.getCatalogs().values();
		}

		return catalogs;
	}


	/**
	 *
	 * @param discovery {@link IDiscovery}
	 * @param context {@link IXmlaContext}
	 * @param schemaIdColumn SchemaName Rowset column (or the RowsetColumn used as the SchemaName Rowset column)
	 * @return the collection of {@link IActivePivotSchema} corresponding to this Discovery.
	 */
	protected Collection<IActivePivotSchema> getSchemas(IDiscovery discovery,
			IXmlaContext context,
			IRowsetColumn schemaIdColumn) {
		// This follows the same rules as getCatalogs, except that no property fallback applies. It
		// returns null only when there is no manager.
		Collection<IActivePivotSchema> schemas;

		if (manager == null) {
			schemas = null;
		} else if (discovery.getRestrictions().containsKey(schemaIdColumn.getName())){
			schemas = new HashSet<IActivePivotSchema>();

			for (String restrictionSchema :(List<String>)(List)discovery.getRestrictions().get(schemaIdColumn.getName())){
				IActivePivotSchema restrictionSch = manager.getSchemas().get(restrictionSchema);
				if (null != restrictionSch) {
					schemas.add(restrictionSch);
				}
			}
		} else {
			schemas = manager.getSchemas().values();
		}

		return schemas;
	}

	/**
	 * Abstract class to implement in order to apply a templated process on each cube of each catalog.
	 */
	protected abstract static class CubeProcedure{
		/**
		 * Return false to stop the whole enumeration immediately. Return true to continue to the
		 * next cube.
		 */
		protected abstract boolean execute(final ICatalog catalog, final IMdxCube cube);
	}

	/**
	 * Execute a procedure for each catalog/cube matching the Discovery
	 * @param discovery {@link IDiscovery}
	 * @param context {@link IXmlaContext}
	 * @param catalogIdColumn CatalogName Rowset column (or the RowsetColumn used as the CatalogName Rowset column)
	 * @param cubeIdColumn CubeName Rowset column (or the RowsetColumn used as the CubeName Rowset column)
	 * @param cubeProcedure {@link CubeProcedure}
	 * @see CubeProcedure
	 */
	protected void forEachCube(final IDiscovery discovery,
			final IXmlaContext context,
			final IRowsetColumn catalogIdColumn,
			final IRowsetColumn cubeIdColumn,
			final CubeProcedure cubeProcedure) {

		// Without a manager the procedure is never called.
		if (manager != null) {
			Set<String> cubesRestriction;

			if (discovery.getRestrictions().containsKey(cubeIdColumn.getName())) {
				// The restricted cube names are copied into a set, so membership tests are
				// constant-time and duplicate names collapse.
				cubesRestriction = new HashSet<>((Collection)discovery.getRestrictions().get(cubeIdColumn.getName()));
			} else {
				cubesRestriction = null;
			}


			// The catalog resolution follows getCatalogs, so the Catalog property and the
			// DBSCHEMA_CATALOGS fallback also apply here.
			Collection<ICatalog> catalogs = getCatalogs(discovery, context, catalogIdColumn);

			if (catalogs != null && !catalogs.isEmpty()) {
				/*
				 * Extract the list of all active pivots
				 */
				Map<String,IMultiVersionActivePivot> pivots = manager.getActivePivots();

				// For each catalog

				for (ICatalog catalog : catalogs) {

					// For each Cube of this catalog
					for (String cubeName : catalog.getActivePivots()) {

						// Check Cube name restriction
						if (cubesRestriction == null ||
								cubesRestriction.contains(cubeName)) {

							/*
							 * Get corresponding MultiVersionActivePivot
							 */
							IMultiVersionActivePivot data = pivots.get(cubeName);

							/*
							 * Encapsulate with Cube
							 */
							MdxCube cube = new MdxCube(data);

							// A cube that appears in several catalogs is visited once per catalog,
							// each time with a new MdxCube wrapper.
							if (!cubeProcedure.execute(catalog, cube)) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public IRowset discover(IDiscovery discovery,
			IXmlaContext context) {

		// The rowset is created before the definition null check, so the early return still yields
		// an empty rowset.
		RowSet rowset = createRowset();
		/*
		 * create a RowSet Writer
		 */
		IRowWriter writer = makeRowWriter(rowset);


		RestrictionHelper restrictionHelper = createRestrictionHelper(discovery);

		IRowsetDefinition rowsetDefinition = getAssociatedRowsetDefinition();

		if (rowsetDefinition == null) {
			LoggingXMLA.logger.log(Level.WARNING,"MISSING_ROWSET_DEFINITION",getType());
			return rowset;
		}

		/*
		 * get catalog name column
		 */
		IRowsetColumn catalogNameColumn = rowsetDefinition.getCatalogNameColumn();

		if (catalogNameColumn == null) {
			// Rowsets without a catalog column are filled exactly once, with no catalog or cube.
			fillRowSet(discovery, writer,restrictionHelper,null,null,null);
		} else {
			/*
			 *
			 * get cube name column
			 */
			IRowsetColumn cubeNameColumn = rowsetDefinition.getCubeNameColumn();

			// Rowsets that have a catalog column but no cube column are filled once per resolved
			// catalog.
			if (cubeNameColumn == null){

				Collection<ICatalog> catalogs = getCatalogs(discovery, context, catalogNameColumn);
				if (catalogs !=null && !catalogs.isEmpty()) {
					for (ICatalog catalog : catalogs) {
						fillRowSet(discovery, writer,restrictionHelper,catalog,null,null);
					}
				}
			} else {
				/*
				 * Save Rows where the result of the fillRowSet(...) function has been noted
				 * in order to duplicate the result instead of re-calling the function
				 */
				Map<String,TIntArrayList> cubeToRows = new HashMap<String,TIntArrayList>();
				// The map is keyed by cube name only. After the first catalog that holds a cube,
				// later catalogs reuse those rows by copying them, with only the catalog column
				// rewritten. For this to work, fillRowSet must record every row it writes in the
				// tracker. The default six-argument variant records nothing, so a cube with no
				// tracked rows is filled again for each later catalog.
				forEachCube(discovery, context,  rowsetDefinition.getCatalogNameColumn(),  rowsetDefinition.getCubeNameColumn(), new CubeProcedure() {

					@Override
					protected boolean execute(ICatalog catalog, IMdxCube cube) {

						TIntArrayList tracked = cubeToRows.get(cube.getName());
						if (tracked != null && !tracked.isEmpty()) {
							// Example: if cube C wrote rows 4 and 5 under catalog A, visiting C
							// under catalog B appends copies of rows 4 and 5 with the catalog set
							// to B's id.
							for (int row = 0 ; row < tracked.size() ; row++) {
								// Copy the existing row with all non-catalog specific (and cube specific) Ids
								writer.copy(tracked.get(row));
								writer.write(catalogNameColumn, catalog.getId());
								writer.next();
							}
						} else {
							TIntArrayList track = new TIntArrayList();
							cubeToRows.put(cube.getName(), track);
							fillRowSet(discovery, writer, restrictionHelper, catalog, cube, track);
						}
						return true;
					}
				});
			}
		}

		// Sorting happens after all rows are written, so the row order depends only on the
		// definition, not on the enumeration order.
		rowsetDefinition.sort(rowset);
		return rowset;
	}

	/**
	 * Creates the {@link IRowWriter RowWriter} used to write the rows for this handler.
	 * @param rowset
	 *
	 * @return the {@link IRowWriter}
	 */
	protected IRowWriter makeRowWriter(RowSet rowset) {
		return rowset.createRowWriter();
	}

	/**
	 * Use the discovery, writer and restrictionHelper to fill the {@link IRowset} for a given Catalog and Cube.
	 *
	 * @param discovery {@link IDiscovery}
	 * @param writer {@link IRowWriter}
	 * @param restrictionHelper {@link RestrictionHelper}
	 * @param catalog {@link ICatalog} used to build the row set
	 * @param cube {@link IMdxCube} used to build the row set
	 */
	protected abstract void fillRowSet(IDiscovery discovery,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube);

	/**
	 * Same as the five-argument variant, with a tracker of the written rows; by default the tracker is ignored.
	 */
	protected void fillRowSet(IDiscovery discovery,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube,
			TIntArrayList tracker) {
		fillRowSet(discovery,writer,restrictionHelper,catalog,cube);
	}
}
