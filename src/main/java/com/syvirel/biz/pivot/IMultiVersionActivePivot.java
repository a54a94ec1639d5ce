package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IBranchedMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ICompositeActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.query.IContinuouslyQueryable;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * Multi-versioned IActivePivot.
 */
public interface IMultiVersionActivePivot
		extends ITransactionalMultiVersion, IBranchedMultiVersion, IContinuouslyQueryable, IAgent, IHasId, IRebuildable<IActivePivotVersion> {

	// ---- Types ------------------------------------------------------------

	/** Type of the active pivot data */
	public static final String DATA_TYPE = "ActivePivot-NEXT_DIST";

	/** Default type of active pivot (not distributed) */
	public static final String DEFAULT_TYPE = "ActivePivot-NEXT";

	// ---- Methods ----------------------------------------------------------

	/**
	 * @return The most recent version of this active pivot. See {@link IVersionHistory#getMostRecentVersion()}
	 */
	@Override
	IActivePivotVersion getMostRecentVersion();

	/** @return The head of the main branch ({@link IVersionHistory#MAIN_BRANCH}). */
	@Override
	IActivePivotVersion getHead();

	/**
	 * @param branch The branch on which to obtain the head.
	 *
	 * @return The head of the given branch. If the given branch refers to an ActivePivotVersion, then this version is
	 *         returned exactly, otherwise if the head is behind this version the main branch head is returned.
	 * 
	 * @throws UnknownBranchException If the branch is unknown.
	 */
	@Override
	IActivePivotVersion getHead(String branch) throws UnknownBranchException;

	/**
	 * @return The heads of all the branches of this version history.
	 */
	Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

	// Override the commit method to return corresponding versions.
	@Override
	IActivePivotVersion commit(IEpoch epoch);

	/**
	 * Narrowed to the ActivePivot transaction type.
	 */
	@Override
	IActivePivotTransaction getTransaction();

	/**
	 * Like getTransaction, but opens a transaction when none exists, so callers get a usable
	 * transaction either way.
	 */
	@Override
	IActivePivotTransaction getOrCreateTransaction();

	/**
	 * @return The identifier of this ActivePivot instance
	 */
	String getId();

	/**
	 * @return The {@link IActivePivotContext context} associated with this multi-versioned active pivot.
	 */
	IActivePivotContext getContext();

	/** Accessor of the client facing ActivePivot description */
	public IActivePivotDescription getDescription();

	/**
	 * Wait until all transaction listeners are notified of all the commits coming before this method call. This method
	 * really just wait until the last committed transaction before this method call has been correctly written (see
	 * {@link IActivePivotTransactionInfo#isPersistent()}).
	 */
	void awaitNotifications();

	/**
	 * Wait until all transaction listeners are notified of all the commits coming before this method call.
	 *
	 * @param timeout The timeout to wait for. Equivalent to {@link Future#get(long, TimeUnit)}. Negative value means to
	 *        wait without timeout.
	 * @throws TimeoutException If the timeout is reached
	 *
	 * @see IMultiVersionActivePivot#awaitNotifications()
	 */
	void awaitNotifications(long timeout) throws TimeoutException;

	/**
	 * @return A thread-safe live list of the current transaction listeners.
	 *
	 * @see ITransactionListener
	 */
	List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners();

	/**
	 * @param properties Default transaction-specific properties for all ActivePivot transactions.
	 *
	 * @see ITransactionProperty
	 */
	void setTransactionProperties(Properties properties);

	/**
	 * Returns the aggregates query {@link IAggregatesContinuousQueryEngine engine} of this ActivePivot instance.
	 */
	IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine();

	/**
	 * Returns the drill through query {@link IDrillthroughContinuousQueryEngine engine} of this ActivePivot instance.
	 */
	IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine();

	/**
	 * Solver used for locations that have no data in a version.
	 */
	IMissingLocationsSolver getMissingLocationsSolver();

	/**
	 * Multi-versioned hierarchies of this pivot, one per cube hierarchy.
	 */
	List<? extends IMultiVersionHierarchy> getHierarchies();

	/**
	 * Version history backing getHead, getHeads and getMostRecentVersion.
	 */
	IVersionHistory<? extends IActivePivotVersion> getVersionHistory();

	/**
	 * @return The time of the last activity on this active pivot (either modification or query).
	 */
	long getLastActivityTime();

	/**
	 * @return True if the active pivot is distributed. False otherwise.
	 */
	boolean isDistributed();

	/**
	 * Builds one transaction info that groups several ActivePivot transaction infos.
	 */
	ICompositeActivePivotTransactionInfo createCompositeTransactionInfo();
}
