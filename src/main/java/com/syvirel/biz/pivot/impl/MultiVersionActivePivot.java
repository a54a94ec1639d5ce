package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCacheMonitoring;
import com.syvirel.biz.pivot.query.aggregates.impl.QueryPlanMonitoring;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ICompositeActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.impl.ACompositeActivePivotTransactionInfo;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.IQueryable;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.ILocation;

import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A cube through its versions: the base (structures shared by the versions), the head version of
 * each branch, the versions kept in its history, the current transaction and the listeners of its
 * commits.
 * <p>
 * Each commit of a transaction makes a new version of the cube, the new head of the branch of its
 * epoch; the previous head becomes obsolete. Queries run on the version the context selects: the
 * head of the branch of the {@link IBranch} context value (the master branch by default), or the
 * version of the epoch of the {@link IAsOfEpoch} context value.
 * <p>
 * As a monitored component, the cube shows its statistics and, as children, its aggregate
 * provider, its continuous query engine, its aggregates cache and its query plans.
 */
public class MultiVersionActivePivot implements IMultiVersionActivePivot, IQueryable, IMonitoredComponent, Serializable {
	private static final long serialVersionUID = -2391728620946364710L;

	/** The base of the cube. */
	protected final ActivePivotBase base;

	/** The listeners of the commits. */
	protected final ActivePivotListenersManager listenersManager;

	/** The statistics of the queries and transactions of the cube. */
	protected final ActivePivotStatistics statistics;

	/** The top level queries running on the versions of the cube, by id. */
	protected final ConcurrentMap<Long, ActivePivotVersion.QueryExecutionTask<?>> topQueriesFutures = new ConcurrentHashMap<>();

	/** Generates the ids of the queries. */
	protected final AtomicLong queryIdGenerator = new AtomicLong();

	/** The most recent version, whatever its branch. */
	protected volatile ActivePivotVersion latest;

	/** The head of each branch. */
	protected final ConcurrentMap<String, HeadInfo> heads = new ConcurrentHashMap<>();

	/** The versions kept, by epoch id. */
	protected final ConcurrentSkipListMap<Long, ActivePivotVersion> versions = new ConcurrentSkipListMap<>();

	/** The current transaction. */
	protected volatile IActivePivotTransaction transaction;

	/** The properties given to the next transaction. */
	protected volatile Properties transactionProperties;

	/** The time of the last commit. */
	protected volatile long lastCommitTime = System.currentTimeMillis();

	/** The monitoring of the aggregates caches of the heads. */
	protected final transient AggregatesCacheMonitoring aggregatesCacheMonitoring = new AggregatesCacheMonitoring(this);

	/** The monitoring of the execution plans of the queries. */
	protected final transient QueryPlanMonitoring queryPlanMonitoring = new QueryPlanMonitoring(this);

	/**
	 * Builds a cube.
	 *
	 * @param id the id of the cube
	 * @param description the description of the cube
	 * @param datastore the selection session of the datastore the cube reads, may be null
	 */
	public MultiVersionActivePivot(String id, IActivePivotDescription description, IFilteredDatastoreSelectionSession datastore) {
		// createBase is overridable and runs during construction, before a subclass's own field
		// initializers. The listeners and statistics are already set when it runs.
		this.listenersManager = new ActivePivotListenersManager(this);
		this.statistics = new ActivePivotStatistics(this);
		this.base = createBase(id, description, datastore);
		this.base.setMvPivot(this);
	}

	/**
	 * Creates the base of the cube.
	 *
	 * @param id the id of the cube
	 * @param description the description of the cube
	 * @param datastore the selection session of the datastore
	 * @return the base
	 */
	protected ActivePivotBase createBase(String id, IActivePivotDescription description, IFilteredDatastoreSelectionSession datastore) {
		return new ActivePivotBase(id, description, datastore);
	}

	/** @return the base of the cube */
	public ActivePivotBase getBase() {
		return base;
	}

	/**
	 * Creates the version of an epoch from the current state of the cube.
	 *
	 * @param epoch the epoch
	 * @param transaction the committed transaction, null for the first version
	 * @return the version
	 */
	protected ActivePivotVersion createVersion(IEpoch epoch, IActivePivotTransaction transaction) {
		return new ActivePivotVersion(epoch, this);
	}

	/**
	 * Creates a transaction on the head of the master branch.
	 *
	 * @return the transaction
	 */
	protected IActivePivotTransaction createNewTransaction() {
		// The volatile field is read once, so the null check and the use see the same value.
		final Properties properties = this.transactionProperties;
		// A new transaction always starts from the master head, whatever branch it is later
		// committed on.
		return new ActivePivotTransaction(base, getHead(), properties == null ? new Properties() : properties);
	}

	/**
	 * Makes a version the most recent one and the head of the branch of its epoch.
	 *
	 * @param version the version
	 */
	protected void publish(ActivePivotVersion version) {
		// latest is written last. It is volatile, so a thread that reads the new version from
		// latest also sees it in heads and versions.
		final String branch = version.getEpoch().getBranch();
		heads.put(branch, new HeadInfo(branch, version));
		versions.put(version.getEpochId(), version);
		latest = version;
	}

	/**
	 * Drops from the history the versions that are neither a head nor kept for the cube by the
	 * epoch management of its datastore.
	 */
	protected void pruneHistory() {
		// Heads are never pruned, whatever the epoch history marks.
		final Set<ActivePivotVersion> headVersions = new HashSet<>();
		for (HeadInfo head : heads.values()) {
			headVersions.add(head.version);
		}
		final IEpochHistory history = epochHistory();
		for (ActivePivotVersion version : versions.values()) {
			if (headVersions.contains(version)) {
				continue;
			}
			// Without an epoch history, every version that is not a head is dropped, so only the
			// heads remain.
			if (null == history || !history.isMarked(version.getEpochId())) {
				// remove(key, value) removes the entry only if that epoch is still mapped to this
				// version. Removing while iterating is allowed by the skip list's weakly
				// consistent iterator.
				versions.remove(version.getEpochId(), version);
			}
		}
	}

	/**
	 * @return the history of the epochs the datastore keeps for this cube, null without datastore
	 */
	protected IEpochHistory epochHistory() {
		final IEpochManager epochManager = getEpochManager();
		if (null == epochManager) {
			return null;
		}
		final Map<String, IEpochHistory> histories = epochManager.getHistories();
		return null == histories ? null : histories.get(getId());
	}

	/**
	 * @return the manager of the epochs of the datastore the cube reads, null without datastore
	 */
	public IEpochManager getEpochManager() {
		if (null == base.getDatastore() || null == base.getDatastore().getDatastore()) {
			return null;
		}
		return base.getDatastore().getDatastore().getEpochManager();
	}

	/**
	 * @return the statistics of the queries and transactions of the cube
	 */
	@Override
	public ActivePivotStatistics getStatistics() {
		return statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// Insertion order is kept, so the children are listed in this order. The aggregate
		// provider and engine are added only when present.
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
		if (null != base.getCube()) {
			children.put("Aggregate provider", base.getCube().getAggregateProvider());
		}
		final IAggregatesContinuousQueryEngine engine = getAggregatesContinuousQueryEngine();
		if (null != engine) {
			children.put("Continuous query engine", engine);
		}
		children.put("Aggregates cache", aggregatesCacheMonitoring);
		children.put("Query plan", queryPlanMonitoring);
		return children;
	}

	// ---- Agent ---------------------------------------------------------------

	@Override
	public String getType() {
		return DEFAULT_TYPE;
	}

	@Override
	public IAgent.State getStatus() {
		return base.getStatus();
	}

	@Override
	public Properties getProperties() {
		return base.getProperties();
	}

	@Override
	public void init(Properties properties) throws AgentException {
		final ActivePivotVersion first = base.init(properties);
		publish(first);
	}

	@Override
	public void start() throws AgentException {
		base.start();
	}

	@Override
	public void pause() throws AgentException {
		// The transition does nothing besides changing the state.
		base.status.transitionState(new IAgent.ITransition() {
			@Override
			public void run(IAgent.State fromState, IAgent.State toState) {
			}
		}, IAgent.State.PAUSED, IAgent.State.STARTED);
	}

	@Override
	public void resume() throws AgentException {
		base.status.transitionState(new IAgent.ITransition() {
			@Override
			public void run(IAgent.State fromState, IAgent.State toState) {
			}
		}, IAgent.State.STARTED, IAgent.State.PAUSED);
	}

	@Override
	public void stop() throws AgentException {
		base.stop();
	}

	// ---- Versions ------------------------------------------------------------

	@Override
	public String getId() {
		return base.getId();
	}

	@Override
	public ActivePivotVersion getMostRecentVersion() {
		return latest;
	}

	@Override
	public ActivePivotVersion getHead() {
		final HeadInfo master = heads.get(IEpoch.MASTER_BRANCH_NAME);
		// Without a master head, this falls back to the most recent version of any branch, which
		// is null before init.
		return null == master ? latest : master.version;
	}

	@Override
	public ActivePivotVersion getHead(String branch) throws UnknownBranchException {
		final HeadInfo head = heads.get(branch);
		if (null == head) {
			throw new UnknownBranchException("The cube " + getId() + " has no branch " + branch + ". Its branches are " + heads.keySet());
		}
		return head.version;
	}

	@Override
	public Map<String, HeadInfo> getHeads() {
		return Collections.unmodifiableMap(heads);
	}

	/** @return the branches of the cube */
	public Set<String> getBranches() {
		return Collections.unmodifiableSet(heads.keySet());
	}

	@Override
	public IVersionHistory<ActivePivotVersion> getVersionHistory() {
		return new VersionHistory();
	}

	/**
	 * The version a context selects: the version of the epoch of its {@link IAsOfEpoch} (the
	 * latest one at or before it for a value that is not strict), else the head of the branch of
	 * its {@link IBranch}, else the head of the master branch.
	 *
	 * @return the version
	 * @throws UnknownBranchException when the branch of the context is unknown
	 * @throws QueryException when the epoch of the context has no version
	 */
	protected ActivePivotVersion selectVersion(IQuery<?> query) throws QueryException {
		final IActivePivotContext context = getContext();
		final IAsOfEpoch asOfEpoch = context.get(IAsOfEpoch.class);
		// An epoch in the context takes precedence over a branch. With versions at epochs 3, 7 and
		// 12, a request for epoch 10 gives 7 when not strict and fails when strict. A request for
		// epoch 2 fails either way.
		if (null != asOfEpoch && null != asOfEpoch.getEpoch()) {
			final long epochId = asOfEpoch.getEpoch();
			final ActivePivotVersion version;
			if (asOfEpoch.isStrict()) {
				version = versions.get(epochId);
			} else {
				final Map.Entry<Long, ActivePivotVersion> entry = versions.floorEntry(epochId);
				version = null == entry ? null : entry.getValue();
			}
			if (null == version) {
				throw new QueryException(query, "The cube " + getId() + " has no version at epoch " + epochId
						+ ". Its versions are at epochs " + versions.keySet());
			}
			return version;
		}
		final IBranch branch = context.get(IBranch.class);
		if (null != branch && null != branch.getName()) {
			try {
				return getHead(branch.getName());
			} catch (UnknownBranchException e) {
				throw new QueryException(query, e.getMessage(), e);
			}
		}
		return getHead();
	}

	@Override
	public Set<String> getSupportedQueries() {
		return base.getSupportedQueries();
	}

	@Override
	public <ResultType> ResultType execute(IQuery<ResultType> query) throws QueryException {
		return selectVersion(query).execute(query);
	}

	// ---- Transactions --------------------------------------------------------

	@Override
	public IActivePivotTransaction getTransaction() {
		return transaction;
	}

	@Override
	public synchronized IActivePivotTransaction getOrCreateTransaction() {
		IActivePivotTransaction t = transaction;
		if (null == t) {
			t = createNewTransaction();
			transaction = t;
		}
		return t;
	}

	@Override
	public synchronized ActivePivotVersion commit(IEpoch epoch) {
		final IActivePivotTransaction t = getOrCreateTransaction();
		t.prepareCommit(epoch);
		t.commit(epoch);

		final ActivePivotVersion version = createVersion(epoch, t);
		final HeadInfo previousHead = heads.get(epoch.getBranch());
		final ActivePivotVersion previous = null != previousHead ? previousHead.version : null;
		publish(version);
		transaction = null;
		lastCommitTime = System.currentTimeMillis();
		// The first commit on a branch has no previous head, and the same version object is never
		// marked obsolete by itself.
		if (null != previous && previous != version) {
			previous.markObsolete(version, t);
		}
		pruneHistory();

		// The listeners learn about the commit one transaction at a time.
		final IActivePivotTransactionInfo info = t.getTransactionInfo();
		// Without transaction info, the listeners are not notified of this commit.
		if (null != info) {
			listenersManager.awaitNotificationAction();
			listenersManager.notifyListeners(info);
		}
		return version;
	}

	@Override
	public synchronized void rollback() {
		final IActivePivotTransaction t = transaction;
		// The field is cleared before the rollback, so an exception from the rollback still leaves
		// no current transaction.
		transaction = null;
		if (null != t) {
			t.rollback();
		}
	}

	@Override
	public void setTransactionProperties(Properties properties) {
		this.transactionProperties = properties;
	}

	@Override
	public List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners() {
		return listenersManager.getListeners();
	}

	@Override
	public void awaitNotifications() {
		listenersManager.awaitNotificationAction();
		for (HeadInfo head : heads.values()) {
			head.version.awaitNotifications();
		}
	}

	@Override
	public void awaitNotifications(long timeout) throws TimeoutException {
		// The deadline is fixed before waiting on the listeners, and that wait has no bound. For
		// example, with a timeout of 500 ms and 300 ms spent on the listeners, the heads share the
		// remaining 200 ms. The timeout is checked only before each head.
		final long deadline = System.currentTimeMillis() + timeout;
		listenersManager.awaitNotificationAction();
		for (HeadInfo head : heads.values()) {
			final long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				throw new TimeoutException("The notifications of the cube " + getId() + " took more than " + timeout + " ms.");
			}
			head.version.awaitNotifications(remaining);
		}
	}

	@Override
	public ICompositeActivePivotTransactionInfo createCompositeTransactionInfo() {
		return new CompositeTransactionInfo(this);
	}

	@Override
	public IActivePivotVersion rebuild(CancellableCountedCompleter<?> cleaner) {
		// Rebuilding compacts the structures of the cube while no version is being built.
		try {
			base.rebuildLock.acquire();
		} catch (InterruptedException e) {
			// When interrupted, the flag is restored and nothing is rebuilt; the current most
			// recent version is returned as is.
			Thread.currentThread().interrupt();
			return latest;
		}
		try {
			final IAggregatesContinuousQueryEngine engine = getAggregatesContinuousQueryEngine();
			if (null != engine) {
				engine.rebuild(cleaner);
			}
			if (null != base.getCube()) {
				base.getCube().compress(false);
			}
			// Rebuilding makes no new version; the most recent one is returned.
			return latest;
		} finally {
			base.rebuildLock.release();
		}
	}

	// ---- Continuous queries --------------------------------------------------

	@Override
	public <ResultType, UpdateType extends IContinuousQueryUpdate<ResultType>> IContinuousQuery<ResultType, UpdateType> registerContinuousQuery(
			String queryName,
			IQuery<ResultType> query,
			Properties properties,
			Collection<? extends IContinuousQueryListener<ResultType, UpdateType>> listeners)
			throws UnsupportedQueryException, QueryException {
		return base.registerContinuousQuery(queryName, query, properties, listeners);
	}

	@Override
	public void unregisterContinuousQuery(String queryName) {
		base.unregisterContinuousQuery(queryName);
	}

	/** @return the names of the registered continuous queries */
	public Set<String> registeredContinuousQueryNames() {
		return base.registeredContinuousQueryNames();
	}

	/**
	 * @param queryName the name of a continuous query
	 * @return the continuous query, null when none has this name
	 */
	public IContinuousQuery<?, ?> getContinuousQuery(String queryName) {
		return base.getContinuousQuery(queryName);
	}

	@Override
	public IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine() {
		return base.getAggregatesContinuousQueryEngine();
	}

	@Override
	public IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine() {
		return base.getDrillthroughContinuousQueryEngine();
	}

	@Override
	public IMissingLocationsSolver getMissingLocationsSolver() {
		return base.missingLocationsSolver;
	}

	// ---- Description and structure ------------------------------------------

	@Override
	public IActivePivotContext getContext() {
		return base.getContext();
	}

	@Override
	public IActivePivotDescription getDescription() {
		return base.description;
	}

	@Override
	public List<? extends IMultiVersionHierarchy> getHierarchies() {
		return base.getCube().getHierarchies();
	}

	@Override
	public long getLastActivityTime() {
		// Activity is either the last commit or the last query start, whichever is later.
		return Math.max(lastCommitTime, base.lastQueryStartTime);
	}

	@Override
	public boolean isDistributed() {
		return false;
	}

	// ---- Queries -------------------------------------------------------------

	/** @return a new id for a top level query */
	public long generateQueryId() {
		// The first id is 1, since the counter is incremented before it is read.
		return queryIdGenerator.incrementAndGet();
	}

	/**
	 * Warns about the top level queries that run past their time limit.
	 *
	 * @return the time (in ms) when a running query will next reach its time limit
	 */
	public long checkExpiredQueryExecutionTasks() {
		final long now = System.currentTimeMillis();
		long next = Long.MAX_VALUE;
		for (ActivePivotVersion.QueryExecutionTask<?> task : topQueriesFutures.values()) {
			// Tasks are skipped if they have no time limit, have no start time yet (negative), or
			// are done.
			if (task.timeLimit <= 0 || task.startTime < 0 || task.isDone()) {
				continue;
			}
			// timeLimit is in seconds and startTime in ms. For example, a start of 10000 with a
			// limit of 30 gives a deadline of 40000. A task past its deadline is warned about
			// again on each call while it runs. Long.MAX_VALUE is returned when no deadline is
			// pending.
			final long deadline = task.startTime + task.timeLimit * 1000L;
			if (deadline <= now) {
				task.printExpiredQueryWarning(now);
			} else if (deadline < next) {
				next = deadline;
			}
		}
		return next;
	}

	/** Logs the execution plans of the queries. */
	public void enableExecutionPlanningPrint() {
		base.executionPlanPrint = true;
	}

	/** Stops logging the execution plans of the queries. */
	public void disableExecutionPlanningPrint() {
		base.executionPlanPrint = false;
	}

	/** Logs the execution timings of the queries. */
	public void enableExecutionTimingPrint() {
		base.executionTimingPrint = true;
	}

	/** Stops logging the execution timings of the queries. */
	public void disableExecutionTimingPrint() {
		base.executionTimingPrint = false;
	}

	/** @return whether the execution plans of the queries are logged */
	public boolean executionPlanPrint() {
		return base.executionPlanPrint;
	}

	/** @return whether the execution timings of the queries are logged */
	public boolean executionTimingPrint() {
		return base.executionTimingPrint;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + getId() + ", status=" + getStatus() + ", branches=" + heads.keySet()
				+ ", latestEpoch=" + (latest == null ? null : latest.getEpochId()) + "]";
	}

	/** The head of a branch. */
	public static class HeadInfo implements IHeadInfo<ActivePivotVersion>, Serializable {
		private static final long serialVersionUID = 1L;

		/** The branch. */
		protected final String branch;

		/** Its head version. */
		protected final ActivePivotVersion version;

		/**
		 * @param branch the branch
		 * @param version its head version
		 */
		public HeadInfo(String branch, ActivePivotVersion version) {
			this.branch = branch;
			this.version = version;
		}

		/** @return the branch */
		public String getBranch() {
			return branch;
		}

		@Override
		public ActivePivotVersion getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return branch + "=" + version.getEpochId();
		}
	}

	/** The versions kept by the cube, from the most recent to the oldest. */
	protected class VersionHistory implements IVersionHistory<ActivePivotVersion>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public void forEachVersion(IVersionProcedure<? super ActivePivotVersion> procedure) {
			// Iteration goes from the highest epoch id down and stops as soon as the procedure
			// returns false.
			final NavigableMap<Long, ActivePivotVersion> descending = versions.descendingMap();
			for (ActivePivotVersion version : descending.values()) {
				if (!procedure.execute(version)) {
					return;
				}
			}
		}

		@Override
		public ActivePivotVersion getVersion(String branch, long epochId) {
			// A branch sees its own versions and the versions of the master branch it forks from.
			final ActivePivotVersion version = versions.get(epochId);
			if (null == version) {
				return null;
			}
			final String versionBranch = version.getEpoch().getBranch();
			// A null branch accepts a version of any branch.
			return null == branch || versionBranch.equals(branch) || IEpoch.MASTER_BRANCH_NAME.equals(versionBranch) ? version : null;
		}

		/** @return the number of versions kept */
		public int size() {
			return versions.size();
		}
	}

	/**
	 * The information of several transactions committed on a cube, seen as one.
	 */
	protected static class CompositeTransactionInfo
			extends ACompositeActivePivotTransactionInfo<IActivePivotTransactionInfo, MultiVersionActivePivot> {
		private static final long serialVersionUID = 1L;

		/** @param pivot the cube */
		protected CompositeTransactionInfo(MultiVersionActivePivot pivot) {
			super(pivot);
		}

		@Override
		public Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> candidateImpactedLocations)
				throws ActivePivotTransactionException {
			// The result is the union of each transaction's impact; locations that are equal are
			// kept once.
			final Set<ILocation> impact = new HashSet<>();
			for (IActivePivotTransactionInfo info : infos) {
				impact.addAll(info.computeAddedObjectsImpact(candidateImpactedLocations));
			}
			return impact;
		}

		@Override
		public Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> candidateImpactedLocations)
				throws ActivePivotTransactionException {
			final Set<ILocation> impact = new HashSet<>();
			for (IActivePivotTransactionInfo info : infos) {
				impact.addAll(info.computeRemovedObjectsImpact(candidateImpactedLocations));
			}
			return impact;
		}

		@Override
		public void expandImpactedLocationsAsync(CountedCompleter<?> firingTask, Collection<ILocation> locations,
				IExpandLocationsResult locationsCollector) {
			// Each transaction starts its own expansion under the same firing task and writes into
			// the same collector.
			for (IActivePivotTransactionInfo info : infos) {
				info.expandImpactedLocationsAsync(firingTask, locations, locationsCollector);
			}
		}
	}
}
