package com.selsaren.store;

import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.selection.IContinuousCompositeSelection;

/**
 * Class storing transient information about the referenced data store.
 *
 */
public interface IDatastoreSelectionSession extends IFieldInformation {

	/**
	 * Returns a reference to the {@link IReadableDatastore} on which the
	 * {@link IDatastoreSelectionSession} session is active.
	 *
	 * @return An {@link IReadableDatastore} reference.
	 */
	IReadableDatastore getDatastore();

	/**
	 * Returns a selection returning the most recent data of the datastore.
	 *
	 * @return the continuous selection.
	 */
	IContinuousCompositeSelection getContinuousSelection();

	/**
	 * Returns a {@link IMixedWorkloadPool} for the given {@code storePartitionID}.
	 *
	 * @param storePartitionID A partition ID.
	 * @return An {@link IMixedWorkloadPool} for the given {@code storePartitionID}.
	 */
	IMixedWorkloadPool getPartitionThreadPool(int storePartitionID);

}
