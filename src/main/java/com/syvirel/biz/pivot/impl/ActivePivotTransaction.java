package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.cube.ICubeTransaction;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;
import com.syvirel.biz.pivot.transaction.feed.impl.ActivePivotFeedHolder;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotTransactionInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * ActivePivot specific implementation of a transaction
 * 
 */
public class ActivePivotTransaction implements IActivePivotTransaction {


	/** ActivePivot base */
	protected final ActivePivotBase base;
	
	/** Feed holder */
	protected final IActivePivotDataFeedHolder feedHolder;

	protected final ICubeTransaction cubeTransaction;

	/** ActivePivot version before the transaction */
	protected final ActivePivotVersion previousPivotVersion;
	
	/** Properties */
	protected final Properties properties;

	/** TransactionInfo produced at commit time */
	protected ActivePivotTransactionInfo transactionInfo = null;
	
	/** Epoch created at commit time */
	protected IEpoch epoch;

	/** Datastore version which will be applied during this transaction */
	protected IDatastoreVersion datastoreVersion;


	/**
	 * Constructor
	 *
	 * @param base base
	 * @param previous previous ActivePivot version
	 * @param properties
	 */
	public ActivePivotTransaction(ActivePivotBase base, ActivePivotVersion previous, Properties properties) {
		this.base = base;
		this.properties = properties;
		// The constructor joins the cube's current transaction rather than opening a new one, and
		// the feed holder comes from it, so feeds write into that transaction.
		this.cubeTransaction = base.getCube().getOrCreateTransaction();
		this.feedHolder = cubeTransaction.getFeedHolder();
		this.previousPivotVersion = previous;

	}

	/**
	 * @return the Epoch
	 */
	public IEpoch getEpoch() {
		return epoch;
	}

	/**
	 * Informs this transaction about the DatastoreVersion that will be applied.
	 * @param version The version.
	 */
	@Override
	public void setPreviousDatastoreVersion(IDatastoreVersion version) {
		// The version is stored on the previous pivot version, not in this transaction's
		// datastoreVersion field.
		previousPivotVersion.setDatastoreVersion(version);
	}

	/** @see com.syvirel.biz.pivot.IActivePivotTransaction#isEmpty() */
	public boolean isEmpty() {
		return this.cubeTransaction.isEmpty();
	}

	public IActivePivotDataFeedHolder getFeedHolder() {
		return this.feedHolder;
	}

	@Override
	public IDataFeed getFeed(int index) {
		return getFeedHolder().getFeed(index);
	}


	@Override
	public IDataFeed getFactFeed() {
		return getFeedHolder().getFactFeed();
	}

	/** Commits the cube and builds the transaction info, once. */
	public void prepareCommit(IEpoch epoch) {
		// Cache the transaction info
		// Already done?
		if (transactionInfo != null) {
			// This guard makes prepareCommit run once: a later call, even with another epoch,
			// keeps the first epoch and info.
			return;
		}

		// Hierarchy transactions are collected before the cube commit so the same objects can be
		// asked for their member changes afterwards.
		final Map<IMultiVersionHierarchy, IHierarchyTransaction> hierarchyTransactions =  new HashMap<>();
		// collect and populate transactions
		for (final IMultiVersionDimension<? extends IMultiVersionHierarchy> dim : base.getCube().getDimensions()) {
			for (final IMultiVersionHierarchy hier : dim.getHierarchies()) {
				hierarchyTransactions.put(hier , hier.getOrCreateTransaction());
			}
		}

		// Fetched before the commit as well, and passed to the transaction info.
		final IGlobalAggregateProviderTransaction aggTrans = base.getCube().getAggregateProvider().getOrCreateTransaction();

		// commit the cube with the epoch
		final IMultiVersionCube cube = base.getCube();
		cube.commit(epoch);
		
		// After the new epoch, we call commit on MV structures, we extract the members changes.
		final Map<IHierarchy, List<? extends IMember>> newMembers = new HashMap<>();
		final Map<IHierarchy, List<? extends IMember>> deletedMembers = new HashMap<>();
		for (final Map.Entry<IMultiVersionHierarchy, IHierarchyTransaction> entry : hierarchyTransactions.entrySet()) {
			final IMultiVersionHierarchy hierarchy = entry.getKey();
			final IHierarchyTransaction trans = entry.getValue();
			

			final List<? extends IMember> addedMembers = trans.getAddedMembers();
			final List<? extends IMember> removedMembers = trans.getRemovedMembers();
			// Only non-empty lists are recorded, so hierarchies without changes are absent from
			// both maps.
			if (addedMembers != null && !addedMembers.isEmpty()) {
				((Map)newMembers).put(hierarchy, addedMembers);
			}
			if (removedMembers != null && !removedMembers.isEmpty()) {
				((Map)deletedMembers).put(hierarchy, removedMembers);
			}

		}
		
		// updating the transaction date
		if (feedHolder instanceof ActivePivotFeedHolder) {
			((ActivePivotFeedHolder) feedHolder).getTimestamp().setDate(new Date(epoch.getTimestamp()));
		}
		
		// The epoch is stored only after the cube has committed with it.
		this.epoch = epoch;
		
		// Add and removal counts are taken from the fact feed only.
		transactionInfo = new ActivePivotTransactionInfo(base.getMvPivot(),
				this,
				previousPivotVersion,
				properties,
				feedHolder.getFactFeed().getNumAdds(),
				feedHolder.getFactFeed().getNumRemovals(),
				aggTrans);
		transactionInfo.setHierarchiesWithNewMember(newMembers);
		transactionInfo.setHierarchiesWithRemovedMember(deletedMembers);
		
		
	}

	/**
	 * All commit work happens in prepareCommit; this method does nothing.
	 */
	@Override
	public void commit(IEpoch epoch) {
		
	}

	public void rollback() {
		// Rollback is delegated to the cube; transactionInfo and epoch are left as they are.
		base.getCube().rollback();
	}

	@Override
	public IActivePivotTransactionInfo getTransactionInfo() {
		return transactionInfo;
	}
}
