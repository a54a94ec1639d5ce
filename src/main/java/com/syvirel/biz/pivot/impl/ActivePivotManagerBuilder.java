package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.store.IReadableDatastore;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builder for {@link ActivePivotManager}s.
 * 
 */
public class ActivePivotManagerBuilder {

	private static final transient Logger LOGGER = MessagesCore.getLogger(ActivePivotManagerBuilder.class);
	
	/** Datastore */
	protected IReadableDatastore datastore;

	/** Description of the manager to build */
	protected IActivePivotManagerDescription description;

	/**
	 * Default constructor.
	 */
	public ActivePivotManagerBuilder() {
		this(null, null);
	}

	/**
	 * Constructor with initial set <i>description</i> and <i>datastore</i>.
	 * 
	 * @param datastore
	 * @param description
	 */
	public ActivePivotManagerBuilder(
			IReadableDatastore datastore,
			IActivePivotManagerDescription description) {
		this.datastore = datastore;
		this.description = description;
	}

	/** Constructor with initial set <i>description</i>. */
	public ActivePivotManagerBuilder(IActivePivotManagerDescription description) {
		this(null, description);
	}

	/**
	 * Set the {@link IActivePivotManagerDescription}
	 * 
	 * @param description
	 */
	public void setDescription(IActivePivotManagerDescription description) {
		this.description = description;
	}

	/**
	 * Set the datastore
	 * 
	 * @param datastore
	 */
	public void setDatastore(IReadableDatastore datastore) {
		this.datastore = datastore;
	}

	/**
	 * Build the {@link ActivePivotManager}.
	 * 
	 * @return the built {@link ActivePivotManager}.
	 */
	public ActivePivotManager build() {

		// A description is required; the datastore may be null and is passed on as is. The
		// description is post-processed in place before it is validated.
		if (description == null) {
			throw new NullPointerException("No description has been set on the builder.");
		}

		// Post-process the description
		postProcess(description);

		// Pre-validation of description
		description.validate(new Object[0]);

		// Build the schemas
		Map<String, IActivePivotSchema> schemas = new LinkedHashMap<String, IActivePivotSchema>();
		for (IActivePivotSchemaInstanceDescription sid : description.getSchemas()) {

			// Goes through createSchemaBuilder so subclasses can supply another builder.
			ActivePivotSchemaBuilder schemaBuilder = createSchemaBuilder(this.datastore, sid.getId(), sid.getActivePivotSchemaDescription());
			IActivePivotSchema schema = schemaBuilder.build();
			// Keyed by the built schema's id; a repeated id silently replaces the earlier schema.
			schemas.put(schema.getId(), schema);
		}

		// Select pivots for the catalogs
		Map<String, ICatalog> catalogs = new LinkedHashMap<String, ICatalog>();
		{
			for (ICatalogDescription cd : description.getCatalogs()) {
				Map<String, IMultiVersionActivePivot> pivots = new LinkedHashMap<String, IMultiVersionActivePivot>();
				for (String pivotId : cd.getActivePivotIds()) {

					IMultiVersionActivePivot pivot = null;
					// The first schema in description order that holds the pivot wins. This is
					// unlike the manager constructor, where the last one wins.
					for (IActivePivotSchema schema : schemas.values()) {
						if ((pivot = schema.retrieveActivePivot(pivotId)) != null) {
							break;
						}
					}

					if (pivot == null) {
						// A pivot id no schema knows is logged and skipped; the catalog is still
						// built without it.
						LOGGER.log(Level.WARNING, "EXC_MANAGER_MISSING_PIVOT", new Object[]{cd.getId(), pivotId});
					} else {
						pivots.put(pivotId, pivot);
					}
				}

				// Check duplicates
				if (null != catalogs.put(cd.getId(), new Catalog(cd.getId(), pivots))) {
					// A later catalog with the same id has already replaced the earlier one.
					LOGGER.log(Level.WARNING, "EXC_MANAGER_DUPLICATED_CATALOG", cd.getId());
				}
			}
		}

		// Build the manager
		return new ActivePivotManager(description.getName(), schemas, catalogs, datastore);
	}

	/**
	 * Create a schema builder. This method only exists as an extension point of this builder.
	 * 
	 * @param datastore            datastore for the schema builder
	 * @param schemaId             schema identifier
	 * @param schemaDesc           schema description
	 * @return a schema builder
	 */
	protected ActivePivotSchemaBuilder createSchemaBuilder(
			IReadableDatastore datastore,
			String schemaId,
			IActivePivotSchemaDescription schemaDesc) {
		return new ActivePivotSchemaBuilder(datastore, schemaId, schemaDesc);
	}

	/**
	 * Static post-processing of the pivot descriptions contained in the manager description.
	 * 
	 * @param description to process.
	 */
	public static void postProcess(IActivePivotManagerDescription description) {
		// Mutates the pivot descriptions in place. The regular pivot list is iterated without a
		// null check.
		for (IActivePivotSchemaInstanceDescription schema : description.getSchemas()) {
			// Process pivots instance description
			for (IActivePivotInstanceDescription pivotInstanceDesc :
			schema.getActivePivotSchemaDescription().getActivePivotInstanceDescriptions()) {
				ActivePivotDescription.postProcess(pivotInstanceDesc.getActivePivotDescription());
			}

			// Process distributed pivots instance description
			List<? extends IDistributedActivePivotInstanceDescription> distributedActivePivotInstanceDescriptions =
					schema
					.getActivePivotSchemaDescription()
					.getDistributedActivePivotInstanceDescriptions();
			// Distributed pivot descriptions may be absent (null).
			if (distributedActivePivotInstanceDescriptions != null) {
				for (IDistributedActivePivotInstanceDescription pivotInstanceDesc : distributedActivePivotInstanceDescriptions) {
					ActivePivotDescription.postProcess(pivotInstanceDesc.getDistributedActivePivotDescription());
				}
			}
		}
	}

}
