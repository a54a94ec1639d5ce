package com.syvirel.biz.pivot.transaction;

import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IActivePivotVersionAware;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.query.aggregates.IAsyncProcessedEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Notification object sent to each {@link IActivePivot} when they have to update their {@link BitmapEpoch}. <br>
 * The notification is asynchronous.
 * 
 * 
 */
public interface IActivePivotTransactionInfo
		extends
			ITransactionInfo,
			IActivePivotVersionAware,
			IAsyncProcessedEvent {
	
	/**
	 * @return the active pivot version corresponding to this transaction info
	 */
	@Override
	public IActivePivotVersion getActivePivotVersion();

	/**
	 * Returns the added entities count for this partition. Used to know if partition
	 * is non empty.
	 * 
	 * @return the added entities count for this partition
	 */
	public long getNbAddedFacts();

	/**
	 * Returns the removed entities count for this partition. Used to know if
	 * partition is non empty.
	 * 
	 * @return the removed entities count for this partition
	 */
	public long getNbRemovedFacts();

	/**
	 * Provides the impacted locations of the given candidate locations by the
	 * committed added facts. The locations list is mutable.
	 * 
	 * @param candidateImpactedLocations the locations impacted by the added facts
	 * @return the effectively impacted locations
	 * @throws ActivePivotTransactionException on computation error
	 */
	public Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> candidateImpactedLocations) throws ActivePivotTransactionException;

	/**
	 * Provides the impacted locations of the given candidate locations by the
	 * committed removed facts. The locations list is mutable.
	 * 
	 * @param candidateImpactedLocations the locations impacted by the removed facts
	 * @return the effectively impacted locations
	 * @throws ActivePivotTransactionException on computation error
	 */
	public Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> candidateImpactedLocations)
			throws ActivePivotTransactionException;

	/**
	 * Expands asynchronously a set of impacted locations by the transaction and terminate the {@link CountedCompleter}.
	 * Produces no result.
	 * <p>
	 * The implementation should call the method {@link CountedCompleter#tryComplete()} on success or error.
	 * 
	 * @param firingTask the parent {@link CountedCompleter}
	 * @param locations the locations to expand
	 * @param locationsCollector the final locations collector
	 */
	public void expandImpactedLocationsAsync(CountedCompleter<?> firingTask, Collection<ILocation> locations,
			IExpandLocationsResult locationsCollector);

	/**
	 * @return an array containing the hierarchies idx that have added members
	 */
	public int[] getHierarchiesWithNewMember();

	/**
	 * @return an array containing the hierarchies idx that have removed members
	 */
	public int[] getHierarchiesWithRemovedMember();

	/**
	 * @return the map of hierarchy objects to all the new members of this transaction [having a member contribution]
	 */
	public Map<IHierarchy, List<? extends IMember>> getNewMembers();

	/**
	 * @return the map of hierarchy objects to all the removed members of this transaction [having a member contribution]
	 */
	public Map<IHierarchy, List<? extends IMember>> getRemovedMembers();

	/**
	 * Returns the {@link ILocationExpanderFactory} defined for the removed locations.
	 * <p>
	 * This can be used to expand location impacted by a transaction.
	 * 
	 * @return the expander factory to be used
	 */
	public ILocationExpanderFactory createRemovedLocationExpanderFactory();
}
