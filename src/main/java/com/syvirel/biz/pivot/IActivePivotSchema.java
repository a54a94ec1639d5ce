package com.syvirel.biz.pivot;

import com.selsaren.store.IDatastoreSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionManager;
import com.syvirel.fwk.IAgent;

import java.util.Set;

/**
 * The ActivePivotSchema is an agent containing a set of ActivePivot engines.
 * The ActivePivotSchema maps one or several fields of a {@link com.selsaren.store.IDatastore datastore}
 * to {@link com.syvirel.biz.pivot.IActivePivot ActivePivot} dimensions.
 *
 */
public interface IActivePivotSchema extends IAgent {

	/** The type of a non distributed ActivePivot server agent **/
	public static final String TYPE = "ActivePivotSchema";

	/** The type of a distributed ActivePivot server agent **/
	public static final String TYPE_DIST = "ActivePivotSchemaDist";

	/** @return the identifier of the ActivePivotSchema */
	public String getId();

	/** @return a description of the ActivePivotSchema */
	public IActivePivotSchemaDescription getDescription();

	/**
	 * Get The {@link IDatastoreSelectionSession datastore session} of the schema.
	 *
	 * @return The datastore session
	 */
	public IDatastoreSelectionSession getDatastoreSession();

	/** @return the Identifiers of all child ActivePivots */
	public Set<String> getPivotIds();

	/**
	 * Retrieves a child ActivePivot from its identifier.
	 *
	 * @param activePivotId the ActivePivot identifier
	 * @return the corresponding ActivePivot
	 */
	IMultiVersionActivePivot retrieveActivePivot(String activePivotId);

	/**
	 * Returns the {@link IActivePivotSchemaTransactionManager transaction manager} of the schema
	 *
	 * @return the transaction manager
	 */
	public IActivePivotSchemaTransactionManager getTransactionManager();

	/**
	 * Restart the schema data processing from scratch.
	 * This will force a re-build of the contents.
	 *
	 */
	public void rebuild();

}
