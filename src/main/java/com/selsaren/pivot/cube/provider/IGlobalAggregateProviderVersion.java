package com.selsaren.pivot.cube.provider;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * Facility interface used to leverage the AggregateProviderVersion type in the multi version implementation
 * of this class.
 */
public interface IGlobalAggregateProviderVersion extends IAggregateProviderVersion {

	/**
	 * Retrieve a list of {@link IPrimitiveRetrieval} to retrieve the value at "scopeLocation" for the
	 * given "description" and "context".
	 *
	 * @param completer The parent completers of the retrieval execution
	 * @param description the execution plan
	 * @param scopeLocation the scope location to retrieve
	 * @param context the execution context
	 * @return a list of {@link IPrimitiveRetrieval}
	 */
	IPrimitiveRetrieval[] createRetrievals(CancellableCountedCompleter<?>[] completer,
			IExecutionPlan description,
			IScopeLocation scopeLocation,
			IAggregateProviderExecutionContext context);

	/**
	 * Gets the partitioning of the AggregateProvider
	 * @return The {@link IPartitioning}
	 */
	public IPartitioning getPartitioning();

	/**
	 * Gets the maximum partition ID
	 * @return The maximum partition ID
	 */
	public int getMaxPartitionId();

	/**
	 * @return the range sharing limit
	 */
	public int getRangeSharingLimit();

	/**
	 * Sets the range sharing limit, the maximum number of chunks a hierarchical version
	 * is allowed to refer to until it inflates its members instead.
	 *
	 * @param rangeSharingLimit The number of chunks after which ranges not matching their initial chunk will be inflated and replaced
	 *                          by a flat id.
	 */
	public void setRangeSharingLimit(int rangeSharingLimit);
}
