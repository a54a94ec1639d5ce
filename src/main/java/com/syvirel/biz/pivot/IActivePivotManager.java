package com.syvirel.biz.pivot;

import com.selsaren.store.IReadableDatastore;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.fwk.IAgent;

import java.util.Map;

/**
 * The ActivePivotManager interface is the entry point into the analytics
 * engine.
 */
public interface IActivePivotManager extends IAgent {

	/**
	 * Gets the version of the ActivePivot library used by this ActivePivotManager.
	 *
	 * @return the version of the ActivePivot library
	 */
	String getActivePivotVersion();

	/**
	 * Gets all child ActivePivotSchemas
	 *
	 * @return map of ActivePivotSchemas
	 */
	Map<String, IActivePivotSchema> getSchemas();

	/**
	 * Gets all child ActivePivot catalogs
	 *
	 * @return map of ActivePivot catalogs
	 */
	Map<String, ICatalog> getCatalogs();

	/**
	 * Gets all child multi versioned ActivePivots.
	 *
	 * @return the {@code Map} of child {@link IMultiVersionActivePivot}s (with their IDs as keys)
	 */
	Map<String, IMultiVersionActivePivot> getActivePivots();

	/**
	 * Gets the data store attached to this ActivePivotManager.
	 *
	 * @return the attached {@link IReadableDatastore datastore}
	 */
	IReadableDatastore getDatastore();

	/**
	 * Gets the descriptions for all underlying ActivePivot instances and the
	 * data store.
	 *
	 * @return the ActivePivotManager description
	 */
	IActivePivotManagerDescription getDescription();


}
