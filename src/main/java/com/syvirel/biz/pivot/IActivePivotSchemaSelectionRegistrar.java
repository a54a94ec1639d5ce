package com.syvirel.biz.pivot;

import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.selection.IContinuousCompositeSelection;

/**
 * Allows the registration of more fields than those used in the cube schema for the datastore first
 * selection. This is useful for operations performed during the BEFORE phase.
 *
 */
public interface IActivePivotSchemaSelectionRegistrar {

	/**
	 * Registers fields to be added in the selection passed to the transaction.<br/>
	 * These fields will be kept in the selection sent to the
	 * {@link TransactionManagerListener#beforeCommit(ITransactionManager, boolean) beforeCommit}
	 * callback.
	 *
	 * @param schemaSession The ActivePivot schema session.
	 * @param schemaInstance The ActivePivot schema.
	 * @return A selection containing the additional fields.
	 */
	IContinuousCompositeSelection registerSelection(IDatastoreSelectionSession schemaSession, IActivePivotSchema schemaInstance);
}
