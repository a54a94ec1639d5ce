package com.syvirel.biz.pivot.query.missing.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQuery;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQueryHandler;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Logger;

/**
 * <p>
 * Missing Locations solver implementation.
 * </p>
 */
public class MissingLocationsSolver implements IMissingLocationsSolver {
	/** Logger */
	static final Logger logger = MessagesCore.getLogger(MissingLocationsSolver.class);
	
	/** Mapping used to register queries in the engine bound to the view of each query's unresolved paths */
	protected final ConcurrentMap<IUnresolvedPath,List<IMissingLocationsQueryHandler>> pathToHandlers = new ConcurrentHashMap<IUnresolvedPath,List<IMissingLocationsQueryHandler>>();

	/** Path lists are resolved concurrently by batches of that size */
	public static final int BATCH_SIZE = 128;

	/** Constructor. */
	public MissingLocationsSolver(IMultiVersionActivePivot pivot) {
		// Register `this` as a listener so that we are notified
		// of commits
		pivot.getListeners().add(this);
	}

	@Override
	public IMissingLocationsQueryHandler register(IMissingLocationsQuery query) {
		final List<IUnresolvedPath> paths = new ArrayList<IUnresolvedPath>(query.getUnresolvedPaths());
		final IMissingLocationsQueryHandler handler = new MissingLocationsQueryHandler(query, this);
		for (final IUnresolvedPath path : paths) {
			List<IMissingLocationsQueryHandler> handlers = pathToHandlers.get(path);
			// Two registrations racing on a new path both end with the same list: the one losing
			// putIfAbsent adopts the list already stored.
			if (handlers == null) {
				handlers = new ArrayList<IMissingLocationsQueryHandler>();
				final List<IMissingLocationsQueryHandler> oldHandlers =
					pathToHandlers.putIfAbsent(path, handlers);
				if (oldHandlers != null) {
					handlers = oldHandlers;
				}
			}
			// The lists are plain ArrayLists, so every read or write of one synchronizes on the
			// list itself.
			// A list no longer in the map belongs to a path that was resolved meanwhile.
			final boolean orphaned;
			synchronized (handlers) {
				orphaned = pathToHandlers.get(path) != handlers;
				if (!orphaned) {
					handlers.add(handler);
				}
			}
			if (orphaned) {
				handler.onPathResolved(path);
			}
		}
		return handler;
	}

	@Override
	public void unregister(IMissingLocationsQueryHandler handler) {
		// Remove the handler from all registered paths
		final Set<IUnresolvedPath> unresolvedPaths = handler.getQuery().getUnresolvedPaths();
		for (final IUnresolvedPath path : unresolvedPaths) {
			final List<IMissingLocationsQueryHandler> registeredHandlers = pathToHandlers.get(path);	
			// A path that already resolved has no entry, so there is nothing to remove.
			if(registeredHandlers != null) {
				synchronized (registeredHandlers) {
					registeredHandlers.remove(handler);
				}
			}
		}
	}

	/** @return a copy of all the currently registered unresolved paths */
	public Collection<IUnresolvedPath> getUnresolvedPaths() {
		// The copy keeps callers from changing the registered keys and gives a stable snapshot.
		return new HashSet<IUnresolvedPath>(pathToHandlers.keySet());
	}

	public void transactionStarted(String transactionManagerId, long transactionId) {
		// Nothing to do here
	}

	public void transactionRolledBack(String transactionManagerId, long transactionId) {
		// Nothing to do here
	}

	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId,
			IActivePivotTransactionInfo transactionInfo) {
		// early return if no registered paths
		if (this.pathToHandlers.isEmpty()) {
			// With no registered paths, no tasks are created at all.
			return;
		}

		// Create batches and submit them
		final List<LocationSolvingAction> forkedTasks = new ArrayList<LocationSolvingAction>();
		List<Map.Entry<IUnresolvedPath,List<IMissingLocationsQueryHandler>>> entriesToProcess = new ArrayList<Map.Entry<IUnresolvedPath,List<IMissingLocationsQueryHandler>>>();
		// Iterating a ConcurrentHashMap does not throw when batches remove resolved entries during
		// the loop. Paths registered meanwhile may or may not be included.
		for (final Map.Entry<IUnresolvedPath,List<IMissingLocationsQueryHandler>> entry : this.pathToHandlers.entrySet()) {
			entriesToProcess.add(entry);
			// For example, 300 paths give two forked batches of 128, and the remaining 44 run in
			// the calling thread.
			if (entriesToProcess.size() >= BATCH_SIZE) {
				final LocationSolvingAction task = new LocationSolvingAction(entriesToProcess, transactionInfo);
				// Task forked
				task.fork();
				// Put it in a list so that we can wait for its completion later
				forkedTasks.add(task);
				// start working on a brand new list for the next batch
				entriesToProcess = new ArrayList<Map.Entry<IUnresolvedPath,List<IMissingLocationsQueryHandler>>>();
			}
		}

		// Execute last task in the caller thread
		if(!entriesToProcess.isEmpty()) {
			// invoke runs compute in the current thread instead of forking, so the caller does
			// useful work while the forked batches run.
			new LocationSolvingAction(entriesToProcess, transactionInfo).invoke();
		}

		// Join all forked tasks which are not already completed
		QfsConcurrency.safeJoinAll(forkedTasks);
	}

	/**
	 * <p>
	 * One batch of unresolved paths is a {@link RecursiveAction}.
	 * Each unresolved path among the batch tries to resolve after
	 * a commit but the whole batch is addressed only by one thread.
	 * When a path is resolved, the handlers registered for it are
	 * notified by the thread having performed the resolution
	 * </p>
	 */
	protected class LocationSolvingAction extends RecursiveAction {
		/** Serial Version UID */
		private static final long serialVersionUID = 1L;

		/** The set of unresolved paths to solve by that action */
		private final List<Map.Entry<IUnresolvedPath,List<IMissingLocationsQueryHandler>>> unresolvedEntries;
		/** Transaction info of the active pivot transaction that triggered this action */
		private final IActivePivotTransactionInfo transactionInfo;

		/**
		 * @param unresolvedEntries
		 * @param transactionInfo
		 */
		public LocationSolvingAction(List<Map.Entry<IUnresolvedPath,List<IMissingLocationsQueryHandler>>> unresolvedEntries,
				IActivePivotTransactionInfo transactionInfo) {
			this.unresolvedEntries = unresolvedEntries;
			this.transactionInfo = transactionInfo;
		}

		@Override
		protected void compute() {
			for (int i = 0, unresolvedEntriesSize = unresolvedEntries.size();
					i < unresolvedEntriesSize; ++i) {
				final Map.Entry<IUnresolvedPath, List<IMissingLocationsQueryHandler>> entry = unresolvedEntries.get(i);
				final IUnresolvedPath unresolvedPath = entry.getKey();
				final List<IMissingLocationsQueryHandler> handlers = entry.getValue();
				// Map keys are distinct, so each path is resolved by exactly one batch, outside
				// any lock.
				final boolean resolved = unresolvedPath.resolve(transactionInfo);
				// If the path was not resolved, nothing to do
				if (resolved) {
					// We can now notify all the corresponding handlers that this path is resolved.
					IMissingLocationsQueryHandler[] handlersToNotify;
					// The snapshot and the removal are done under the same lock that register and
					// unregister use. Handlers are then notified outside it, so their synchronized
					// callbacks and listener code never run while the list is locked.
					synchronized (handlers) {
						handlersToNotify = handlers.toArray(new IMissingLocationsQueryHandler[handlers.size()]);
						// Clear the handler list of old path and remove it from the registered paths
						handlers.clear();
						// Once removed, the path is no longer tried on later commits.
						pathToHandlers.remove(unresolvedPath);
					}
					for (int j = 0; j < handlersToNotify.length; ++j) {
						handlersToNotify[j].onPathResolved(unresolvedPath);
					}
				}
			}
		}
	}

}
