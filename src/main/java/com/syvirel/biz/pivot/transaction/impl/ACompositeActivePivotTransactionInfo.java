package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ICompositeActivePivotTransactionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Base implementation of {@link ICompositeActivePivotTransactionInfo} that handles a group of {@link InfoType}.
 *
 * @param <InfoType> type of managed {@link IActivePivotTransactionInfo}
 * @param <PivotType> type of {@link IMultiVersionActivePivot}
 */
public abstract class ACompositeActivePivotTransactionInfo<
		InfoType extends IActivePivotTransactionInfo,
		PivotType extends IMultiVersionActivePivot>
		implements ICompositeActivePivotTransactionInfo {

	/** The associated {@link IMultiVersionActivePivot} */
	protected final PivotType mvPivot;
	/** The managed {@link InfoType} */
	protected final List<InfoType> infos = Collections.synchronizedList(new ArrayList<InfoType>());
	/** Map containing all the newly created members on a transaction, by hierarchy */
	protected Map<IHierarchy, List<? extends IMember>> newMembers;
	/** the members removed on this epoch by hierarchy */
	protected Map<IHierarchy, List<? extends IMember>> removedMembers;
	/** The add time of the first {@link IActivePivotTransactionInfo} in the collection */
	protected long firstInfoAddTime = 0L;

	/**
	 * Constructor.
	 * 
	 * @param pivot the {@link IMultiVersionActivePivot} instance
	 */
	public ACompositeActivePivotTransactionInfo(PivotType pivot) {
		mvPivot = pivot;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return infos.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSize() {
		return infos.size();
	}

	/**
	 * @return the first added {@link IActivePivotTransactionInfo}
	 */
	protected InfoType getFirstInfo() {
		// Throws IndexOutOfBoundsException when no info has been added yet.
		return infos.get(0);
	}

	/**
	 * @return the last added {@link IActivePivotTransactionInfo}
	 */
	protected InfoType getLastInfo() {
		// Throws IndexOutOfBoundsException on an empty composite; getId, getEpoch, getProperties,
		// getHeads and getActivePivotVersion all depend on it.
		return infos.get(infos.size() - 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addInfo(IActivePivotTransactionInfo info) {
		// Zero means no info has been added yet, so only the first add records a time.
		if (firstInfoAddTime == 0L) {
			firstInfoAddTime = System.nanoTime();
		}
		// The cast is unchecked, so a wrong info type is not detected here but only where it is
		// used.
		infos.add((InfoType) info);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IActivePivotTransactionInfo complete() {

		// Handle single item case
		final int numInfos = infos.size();
		// With a single info that info itself is returned, and this composite's newMembers and
		// removedMembers stay null. With zero infos both maps become empty and this is returned.
		if (numInfos == 1) {
			return infos.get(0);
		}

		// Compile added members
		final Map<IHierarchy, List<? extends IMember>>[] newMembersArray = new Map[numInfos];
		for (int i = 0; i < numInfos; ++i) {
			newMembersArray[i] = infos.get(i).getNewMembers();
		}
		newMembers = mergeMembers(newMembersArray);

		// Compile removed members
		final Map<IHierarchy, List<? extends IMember>>[] removedMembersArray = new Map[numInfos];
		for (int i = 0; i < numInfos; ++i) {
			removedMembersArray[i] = infos.get(i).getRemovedMembers();
		}
		removedMembers = mergeMembers(removedMembersArray);

		return this;
	}

	/**
	 * Merge an array of per-hierarchy {@link IMember} maps in one.
	 * 
	 * @param membersArray the array of per-hierarchy {@link IMember} maps
	 * @return the merged members, by hierarchy
	 */
	protected Map<IHierarchy, List<? extends IMember>> mergeMembers(Map<IHierarchy, List<? extends IMember>>[] membersArray) {
		// Group members by hierarchy and filter duplicates using a Set
		final Map<IHierarchy, Set<IMember>> uniqueMembers = new HashMap<>();
		// Null or empty maps are skipped. Duplicates across infos collapse through IMember equals
		// and hashCode, and member order is not kept: h:[m1,m2] and h:[m2,m3] merge to three
		// members m1, m2, m3 in any order.
		final int len = membersArray.length;
		for (int i = 0; i < len; ++i) {
			final Map<IHierarchy, List<? extends IMember>> members = membersArray[i];
			if (members != null && !members.isEmpty()) {
				for (final Map.Entry<IHierarchy, List<? extends IMember>> entry : members.entrySet()) {
					final IHierarchy hier = entry.getKey();
					Set<IMember> hierMembers = uniqueMembers.get(hier);
					if (hierMembers == null) {
						hierMembers = new HashSet<IMember>(entry.getValue());
						uniqueMembers.put(hier, hierMembers);
					} else {
						hierMembers.addAll(entry.getValue());
					}
				}
			}
		}

		if (uniqueMembers.isEmpty()) {
			// Nothing to merge yields an immutable empty map.
			return Collections.emptyMap();
		} else {
			// Produce final lists of members
			final Map<IHierarchy, List<? extends IMember>> mergedMembers = new HashMap<>(uniqueMembers.size());
			for (final Map.Entry<IHierarchy, Set<IMember>> entry : uniqueMembers.entrySet()) {
				final List<IMember> memberList = new ArrayList<>(entry.getValue());
				mergedMembers.put(entry.getKey(), memberList);
			}
			return mergedMembers;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getId() {
		// Id, epoch, properties, heads and version all come from the most recently added info.
		return getLastInfo().getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IEpoch getEpoch() {
		return getLastInfo().getEpoch();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Properties getProperties() {
		return getLastInfo().getProperties();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IActivePivotVersion getActivePivotVersion() {
		return getLastInfo().getActivePivotVersion();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getNbAddedFacts() {
		// Sums the added-fact counts of every merged info.
		int count = 0;
		for (int i = 0, len = infos.size(); i < len; ++i) {
			count += infos.get(i).getNbAddedFacts();
		}
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getNbRemovedFacts() {
		int count = 0;
		for (int i = 0, len = infos.size(); i < len; ++i) {
			count += infos.get(i).getNbRemovedFacts();
		}
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		return getLastInfo().getHeads();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHeads(
			String branch,
			Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Taken from the first added info, not from the smallest epoch id.
	 */
	public long getOldestEpochId() {
		return infos.get(0).getEpoch().getId();
	}

	public long getLatestEpochId() {
		return getLastInfo().getEpoch().getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long[] getAllEpochIds() {
		final long[] result = new long[infos.size()];
		int index = 0;
		// Epoch ids are returned in the order the infos were added.
		for (final InfoType info : infos) {
			result[index++] = info.getEpoch().getId();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getHierarchiesWithNewMember() {
		// newMembers is set only by complete() over more than one info; before that it is null.
		return HierarchiesUtil.extractOrdinals(newMembers.keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getHierarchiesWithRemovedMember() {
		return HierarchiesUtil.extractOrdinals(removedMembers.keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<IHierarchy, List<? extends IMember>> getNewMembers() {
		return newMembers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<IHierarchy, List<? extends IMember>> getRemovedMembers() {
		return removedMembers;
	}

	/**
	 * Not supported.
	 * 
	 * @return never returns
	 */
	public ILocationExpanderFactory createRemovedLocationExpanderFactory() {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProcessingTask(ForkJoinTask<?> task) {
		// The same task is forwarded to every merged info.
		for (IActivePivotTransactionInfo info : infos) {
			info.setProcessingTask(task);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyProcessingTaskCompletion(ForkJoinTask<?> task) {
		for (IActivePivotTransactionInfo info : infos) {
			info.notifyProcessingTaskCompletion(task);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getFirstInfoAddTime() {
		return firstInfoAddTime;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [infos=" + infos + "]";
	}

}
