package com.selsaren.store.impl;

import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IFavoredCompositeSelection;
import com.selsaren.store.selection.impl.ATransactionPublishingScheduler;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-memory datastore: stores of records by key, versioned per branch. Each commit makes a
 * new version with a new epoch; versions never change. The versions older than the head of
 * their branch are kept, or discarded at commit as an epoch policy says.
 *
 */
public class Datastore implements IDatastore {

	protected final DatastoreSchemaMetadata schema;
	/** The versions kept on each branch, oldest first */
	protected final Map<String, List<DatastoreVersion>> branches = new LinkedHashMap<>();
	/** The last epoch id given */
	protected final AtomicLong lastEpochId = new AtomicLong();
	/** Which versions are discarded at each commit, null to keep them all */
	protected final KeepLastEpochPolicy epochPolicy;
	protected final TransactionManager transactionManager;
	protected final List<ContinuousCompositeSelection> selections = new CopyOnWriteArrayList<>();
	protected final DatastoreEpochManager epochManager = new DatastoreEpochManager();

	/**
	 * @param schema the schema
	 * @param epochPolicy which versions are discarded at each commit, null to keep them all
	 */
	public Datastore(DatastoreSchemaMetadata schema, KeepLastEpochPolicy epochPolicy) {
		this.schema = schema;
		this.epochPolicy = epochPolicy;
		// Every store of the schema starts empty in the first master version.
		Map<String, Map<Object, Record>> empty = new HashMap<>();
		for (StoreMetadata s : schema.getStores()) {
			empty.put(s.getName(), Collections.<Object, Record>emptyMap());
		}
		List<DatastoreVersion> master = new ArrayList<>();
		// The initial version has epoch 0 and lastEpochId starts at 0, so the first epoch handed
		// out has id 1.
		master.add(new DatastoreVersion(schema, new Epoch(0L, IEpoch.MASTER_BRANCH_NAME, false, System.currentTimeMillis(), null),
				IEpoch.MASTER_BRANCH_NAME, empty));
		branches.put(IEpoch.MASTER_BRANCH_NAME, master);
		this.transactionManager = new TransactionManager(this);
	}

	@Override
	public IDatastoreSchemaMetadata getSchemaMetadata() {
		return schema;
	}

	/** @return the schema */
	public DatastoreSchemaMetadata getSchema() {
		return schema;
	}

	@Override
	public ITransactionManager getTransactionManager() {
		return transactionManager;
	}

	@Override
	public IEpochManager getEpochManager() {
		return epochManager;
	}

	@Override
	public IEpochCreator getEpochCreator() {
		return new IEpochCreator() {

			@Override
			public IEpoch createNewEpoch(String branch, boolean shadow, long timestamp) {
				// This shares the counter with nextEpochId, so ids from both are distinct and
				// increasing.
				return new Epoch(lastEpochId.incrementAndGet(), branch, shadow, timestamp, null);
			}
		};
	}

	/** @return a new epoch id, greater than all the previous ones */
	protected long nextEpochId() {
		return lastEpochId.incrementAndGet();
	}

	@Override
	public synchronized DatastoreVersion getMostRecentVersion() {
		// This returns the head with the greatest epoch id over all branches.
		DatastoreVersion best = null;
		for (List<DatastoreVersion> versions : branches.values()) {
			// Each branch list is expected to hold at least one version; an empty list would throw
			// here.
			DatastoreVersion head = versions.get(versions.size() - 1);
			if (best == null || head.getEpochId() > best.getEpochId()) {
				best = head;
			}
		}
		return best;
	}

	@Override
	public DatastoreVersion getHead() {
		return getHead(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public synchronized DatastoreVersion getHead(String branch) {
		List<DatastoreVersion> versions = branches.get(branch);
		if (versions == null) {
			throw unknownBranch(branch);
		}
		return versions.get(versions.size() - 1);
	}

	/** @return the head of a branch, null if there is no such branch */
	protected synchronized DatastoreVersion findHead(String branch) {
		List<DatastoreVersion> versions = branches.get(branch);
		return versions == null ? null : versions.get(versions.size() - 1);
	}

	@Override
	public synchronized IDatastoreVersion getVersion(String branch, long epochId) {
		List<DatastoreVersion> versions = branches.get(branch);
		if (versions == null) {
			throw unknownBranch(branch);
		}
		// Returns the newest version whose epoch is at or before the one asked for. For example,
		// with versions at epochs 0, 3 and 7, asking for 5 gives 3.
		for (int i = versions.size() - 1; i >= 0; i--) {
			if (versions.get(i).getEpochId() <= epochId) {
				return versions.get(i);
			}
		}
		// Reached when every version kept on the branch is newer than the epoch, for example after
		// older ones were discarded.
		throw new AbandonedEpochException("datastore", "EXC_NO_VERSION_AT_EPOCH", epochId, branch);
	}

	protected UnknownBranchException unknownBranch(String branch) {
		return new UnknownBranchException("Unknown branch " + branch);
	}

	@Override
	public synchronized Set<String> getBranches() {
		// The result is a snapshot copy taken under the lock, so later branch changes do not show
		// in it.
		return Collections.unmodifiableSet(new LinkedHashSet<>(branches.keySet()));
	}

	/**
	 * Publishes a committed version as the head of its branch.
	 *
	 * @param version the new version
	 */
	protected synchronized void publish(DatastoreVersion version) {
		List<DatastoreVersion> versions = branches.get(version.getBranch());
		// The first commit on a branch name creates the branch.
		if (versions == null) {
			versions = new ArrayList<>();
			branches.put(version.getBranch(), versions);
		}
		versions.add(version);
		// Discarding runs after the new version is added, so the new head is among the versions
		// the policy sees.
		if (epochPolicy != null && epochPolicy.isDiscardAtCommit()) {
			long[] epochIds = new long[versions.size()];
			for (int i = 0; i < epochIds.length; i++) {
				epochIds[i] = versions.get(i).getEpochId();
			}
			// The histories are passed to the policy along with the epoch ids on this branch.
			List<Long> discarded = epochPolicy.selectDiscardedEpochs(epochIds, epochManager.getHistories().values());
			versions.removeIf(v -> discarded.contains(v.getEpochId()));
		}
	}

	/**
	 * Forgets a branch and its versions.
	 *
	 * @param branch the branch
	 * @throws IllegalArgumentException for the master branch
	 */
	protected synchronized void releaseBranch(String branch) {
		if (IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			// The master branch is never removed, so getHead() without a branch always finds a
			// list.
			throw new IllegalArgumentException("The master branch cannot be released");
		}
		if (branches.remove(branch) == null) {
			throw unknownBranch(branch);
		}
	}

	@Override
	public IContinuousCompositeSelection register(IFavoredCompositeSelection selection, ATransactionPublishingScheduler scheduler) {
		ContinuousCompositeSelection s = new ContinuousCompositeSelection(this, selection.getSelections(), scheduler);
		selections.add(s);
		return s;
	}

	/** Stops publishing to a selection */
	protected void unregister(ContinuousCompositeSelection selection) {
		selections.remove(selection);
	}

	/** @return the registered selections */
	protected List<ContinuousCompositeSelection> getSelections() {
		return selections;
	}

	@Override
	public String toString() {
		return "Datastore " + schema.getStoreNames() + " branches " + getBranches();
	}

	/** The epochs of the datastore and the histories that follow them */
	protected class DatastoreEpochManager implements IEpochManager {

		protected final Map<String, IEpochHistory> histories = new ConcurrentHashMap<>();

		@Override
		public Map<String, IEpochHistory> getHistories() {
			return histories;
		}

		@Override
		public void releaseBranch(String branch) {
			Datastore.this.releaseBranch(branch);
		}

		@Override
		public void releaseHistory(String historyId) {
			histories.remove(historyId);
		}
	}

}
