package com.syvirel.biz.pivot.query.missing;

import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;

import java.util.Collection;

/**
 * Interface to register queries regarding missing locations in the cube. The allocation/de-allocation of the
 * queries will be made public towards all datastore nodes, then all nodes will monitor load of the paths.
 * <p>
 * This is a single point of entry for each datastore and has to be unique for a datastore.
 * <p>
 * The information of the path (localized or not, localization level) has to be sent by the implementation.
 * <p>
 * This object listens to transaction commit on the local cube, then monitor all locations to resolve changes in the cube.
 * <p>
 * The object solves all missing locations queries. For all active queries the object keeps the list of the missing {@link IHierarchy}s
 * path to listen.
 * <p>
 * When a missing locations query is registered towards a datastore, the implementation must ensure the announce of the query to all the datastores.
 * <p>
 * To effectively register queries, the datastore needs the following queries:
 * <ul>
 * <li>localize hierarchies miss pathes in the facts query to solve this datastore</li>
 * <li>not localized hierarchies miss pathes query for this datastore</li>
 * </ul>
 * <p>
 * When a facts query is registered towards all datastores, all datastores will have received the corresponding localize or not localize pathes queries.
 * The query to monitor paths is fully localized on the local datastore.
 * <p>
 * The missing locations solver is activated as soon as the missing path query is received by the datastore.
 * <p>
 * When the query is fully resolved, the implementation should unregister the query from the solver.
 * 
 *
 */
public interface IMissingLocationsSolver extends ITransactionListener<IActivePivotTransactionInfo> {
	
	/**
	 * Register a new update query.
	 * 
	 * @param query the query to register
	 * @return the query handler
	 */
	public IMissingLocationsQueryHandler register(IMissingLocationsQuery query);
	
	/**
	 * Unregister a query.
	 * 
	 * @param handler the query handler to unregister
	 */
	public void unregister(IMissingLocationsQueryHandler handler);
	
	/**
	 * @return the currently unresolved paths to load
	 */
	public Collection<IUnresolvedPath> getUnresolvedPaths();
}
