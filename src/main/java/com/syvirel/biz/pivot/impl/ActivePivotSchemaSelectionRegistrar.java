/*
 * Registers the schema's datastore selection with its datastore, paired with an
 * ActivePivotSchemaDynamicTransactionPublisher built from the schema that splits each
 * transaction's partition ids into fetching groups. The selection is wrapped in
 * FavoredCompositeSelection so it is handed over as an IFavoredCompositeSelection.
 */
package com.syvirel.biz.pivot.impl;

import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IFavoredCompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IActivePivotSchemaSelectionRegistrar;
import com.syvirel.fwk.QuartetType;

import java.util.List;

/**
 * Default implementation of {@link IActivePivotSchemaSelectionRegistrar}.
 * <p>
 * Registers a selection in the datastore with an {@link ActivePivotSchemaDynamicTransactionPublisher} scheduler.
 */
@QuartetType(intf=IActivePivotSchemaSelectionRegistrar.class, description="Default selection registrar implementation")
public class ActivePivotSchemaSelectionRegistrar implements IActivePivotSchemaSelectionRegistrar {

	@Override
	public IContinuousCompositeSelection registerSelection(IDatastoreSelectionSession datastoreSession, IActivePivotSchema activePivotSchema) {

		// Throws QuartetRuntimeException with code EXC_NULL_SCHEMA when activePivotSchema is null;
		// the publisher takes its selections and partitionings from the schema's own datastore
		// session, not from datastoreSession.
		ActivePivotSchemaDynamicTransactionPublisher partitionScheduler = new ActivePivotSchemaDynamicTransactionPublisher(activePivotSchema);
		@SuppressWarnings("deprecation")
        ICompositeSelection selection =  datastoreSession.getSelection();

		return datastoreSession.getDatastore().register(new FavoredCompositeSelection(selection), partitionScheduler);
	}

	/**
	 * Wrapper class to expose the underlying {@link ICompositeSelection} as an
	 * {@link IFavoredCompositeSelection} .
	 */
	protected static class FavoredCompositeSelection implements IFavoredCompositeSelection {

		/** The wrapped selection */
		protected final ICompositeSelection compositeSelection;

		public FavoredCompositeSelection(ICompositeSelection compositeSelection) {
			// Holds a reference only; getSelections returns whatever the wrapped selection
			// returns, with no copying here.
			this.compositeSelection = compositeSelection;
		}

		@Override
		public List<ISelection> getSelections() {
			return compositeSelection.getSelections();
		}

	}
}
