package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.impl.ActivePivotTransaction;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * What a commit changed in a cube: the epoch, the numbers of added and removed facts, the members
 * added to and removed from the hierarchies, and the locations the added and removed facts impact,
 * computed by the aggregate provider of the cube.
 */
public class ActivePivotTransactionInfo implements IActivePivotTransactionInfo {

	/** The cube. */
	protected final MultiVersionActivePivot mvPivot;

	/** The committed transaction. */
	protected final ActivePivotTransaction transaction;

	/** The version before the transaction. */
	protected final ActivePivotVersion previousVersion;

	/** The properties of the transaction. */
	protected final Properties properties;

	/** The number of added facts. */
	protected final long nbAddedFacts;

	/** The number of removed facts. */
	protected final long nbRemovedFacts;

	/** The transaction of the aggregate provider. */
	protected final IGlobalAggregateProviderTransaction aggregateProviderTransaction;

	/** The members added to each hierarchy. */
	protected Map<IHierarchy, List<? extends IMember>> newMembers = Collections.emptyMap();

	/** The members removed from each hierarchy. */
	protected Map<IHierarchy, List<? extends IMember>> removedMembers = Collections.emptyMap();

	/** The heads of the branches of the cube after the commit, once set. */
	protected volatile Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

	/** The tasks that process this information. */
	protected final Set<ForkJoinTask<?>> processingTasks = Collections.synchronizedSet(new HashSet<ForkJoinTask<?>>());

	/**
	 * Builds the information of a commit.
	 *
	 * @param mvPivot the cube
	 * @param transaction the committed transaction
	 * @param previousVersion the version before the transaction
	 * @param properties the properties of the transaction
	 * @param nbAddedFacts the number of added facts
	 * @param nbRemovedFacts the number of removed facts
	 * @param aggregateProviderTransaction the transaction of the aggregate provider
	 */
	public ActivePivotTransactionInfo(
			MultiVersionActivePivot mvPivot,
			ActivePivotTransaction transaction,
			ActivePivotVersion previousVersion,
			Properties properties,
			long nbAddedFacts,
			long nbRemovedFacts,
			IGlobalAggregateProviderTransaction aggregateProviderTransaction) {
		this.mvPivot = mvPivot;
		this.transaction = transaction;
		this.previousVersion = previousVersion;
		this.properties = properties;
		this.nbAddedFacts = nbAddedFacts;
		this.nbRemovedFacts = nbRemovedFacts;
		this.aggregateProviderTransaction = aggregateProviderTransaction;
	}

	/** @param newMembers the members added to each hierarchy */
	public void setHierarchiesWithNewMember(Map<IHierarchy, List<? extends IMember>> newMembers) {
		this.newMembers = newMembers;
	}

	/** @param removedMembers the members removed from each hierarchy */
	public void setHierarchiesWithRemovedMember(Map<IHierarchy, List<? extends IMember>> removedMembers) {
		this.removedMembers = removedMembers;
	}

	@Override
	public long getId() {
		// One commit of a cube for each epoch.
		return getEpoch().getId();
	}

	@Override
	public IEpoch getEpoch() {
		return transaction.getEpoch();
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public IActivePivotVersion getActivePivotVersion() {
		// The version is made after this information, when the commit ends.
		final IEpoch epoch = getEpoch();
		final IActivePivotVersion version = mvPivot.getVersionHistory().getVersion(epoch.getBranch(), epoch.getId());
		// Until the commit's version is in the history, callers get the current head. So an early
		// call can see a version other than the commit's own.
		return null != version ? version : mvPivot.getHead();
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		// Read the volatile field once, so the null check and the return use the same map.
		final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> h = heads;
		// Before setHeads is called, the cube's current heads stand in.
		return null != h ? h : mvPivot.getHeads();
	}

	@Override
	public void setHeads(String activePivotId, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		this.heads = heads;
	}

	@Override
	public long getNbAddedFacts() {
		return nbAddedFacts;
	}

	@Override
	public long getNbRemovedFacts() {
		return nbRemovedFacts;
	}

	@Override
	public Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> candidateImpactedLocations) throws ActivePivotTransactionException {
		return expand(candidateImpactedLocations, true);
	}

	@Override
	public Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> candidateImpactedLocations) throws ActivePivotTransactionException {
		return expand(candidateImpactedLocations, false);
	}

	/**
	 * The locations among (or under) candidates that the added or the removed facts impact.
	 *
	 * @param candidates the candidate locations
	 * @param added true for the added facts, false for the removed ones
	 * @return the impacted locations
	 * @throws ActivePivotTransactionException when the expansion fails
	 */
	protected Set<ILocation> expand(final Collection<ILocation> candidates, final boolean added) throws ActivePivotTransactionException {
		final ExpandLocationResult result = new ExpandLocationResult();
		final List<? extends IHierarchy> newHierarchies = getActivePivotVersion().getHierarchies();
		// With no previous version, the old side reuses the new hierarchies, and the old epoch
		// below is this commit's epoch.
		final List<? extends IHierarchy> oldHierarchies = null == previousVersion ? newHierarchies : previousVersion.getHierarchies();
		final CountedCompleter<Void> root = new CountedCompleter<Void>() {
			private static final long serialVersionUID = 1L;

			@Override
			public void compute() {
				// Added facts are expanded on the new hierarchies at this epoch. Removed facts are
				// expanded on the old hierarchies at the previous epoch. The unused side is null.
				aggregateProviderTransaction.expandLocationsAsync(this,
						Collections.singletonList(aggregateProviderTransaction),
						added ? newHierarchies : oldHierarchies,
						added ? newHierarchies : null,
						getEpoch().getId(),
						added ? null : oldHierarchies,
						null == previousVersion ? getEpoch().getId() : previousVersion.getEpochId(),
						candidates,
						false,
						result);
				// The root completes only when every pending count added under it has dropped to
				// zero. invoke() waits for that.
				tryComplete();
			}
		};
		try {
			root.invoke();
		} catch (RuntimeException e) {
			throw new ActivePivotTransactionException(e);
		}
		final Set<ILocation> expanded = result.getExpandedLocations();
		// Too many locations to list: the candidates themselves are impacted.
		return null != expanded ? expanded : new HashSet<>(candidates);
	}

	@Override
	public void expandImpactedLocationsAsync(CountedCompleter<?> firingTask, Collection<ILocation> locations,
			IExpandLocationsResult locationsCollector) {
		final List<? extends IHierarchy> newHierarchies = getActivePivotVersion().getHierarchies();
		final List<? extends IHierarchy> oldHierarchies = null == previousVersion ? newHierarchies : previousVersion.getHierarchies();
		// Unlike expand, both sides are passed and the result goes to the caller's collector.
		// Nothing is waited for here: completion is tied to firingTask.
		aggregateProviderTransaction.expandLocationsAsync(firingTask,
				Collections.singletonList(aggregateProviderTransaction),
				newHierarchies,
				newHierarchies,
				getEpoch().getId(),
				oldHierarchies,
				null == previousVersion ? getEpoch().getId() : previousVersion.getEpochId(),
				locations,
				true,
				locationsCollector);
	}

	@Override
	public int[] getHierarchiesWithNewMember() {
		// Empty until a setter is called, since the maps default to empty.
		return HierarchiesUtil.extractOrdinals(newMembers.keySet());
	}

	@Override
	public int[] getHierarchiesWithRemovedMember() {
		return HierarchiesUtil.extractOrdinals(removedMembers.keySet());
	}

	@Override
	public Map<IHierarchy, List<? extends IMember>> getNewMembers() {
		return newMembers;
	}

	@Override
	public Map<IHierarchy, List<? extends IMember>> getRemovedMembers() {
		return removedMembers;
	}

	@Override
	public ILocationExpanderFactory createRemovedLocationExpanderFactory() {
		return aggregateProviderTransaction.getRemovalsCollector().getLocationExpanderFactory();
	}

	@Override
	public void setProcessingTask(ForkJoinTask<?> processingTask) {
		// The set is synchronized because tasks are added and removed through it from the calling
		// threads.
		processingTasks.add(processingTask);
		// The version of the commit waits for the processing of its commit.
		final IActivePivotVersion version = getActivePivotVersion();
		// The fallback head may not be an ActivePivotVersion. Only that type tracks notification
		// actions, so other versions are skipped.
		if (version instanceof ActivePivotVersion) {
			((ActivePivotVersion) version).addNotificationAction(processingTask);
		}
	}

	@Override
	public void notifyProcessingTaskCompletion(ForkJoinTask<?> processingTask) {
		// Only a registered task that has not yet completed reaches the version. Duplicate or
		// unknown notifications stop here, so each action is completed at most once.
		if (!processingTasks.remove(processingTask)) {
			return;
		}
		final IActivePivotVersion version = getActivePivotVersion();
		if (version instanceof ActivePivotVersion) {
			((ActivePivotVersion) version).notificationActionCompleted(processingTask);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pivot=" + mvPivot.getId() + ", epoch=" + getEpoch() + ", added=" + nbAddedFacts
				+ ", removed=" + nbRemovedFacts + "]";
	}
}
