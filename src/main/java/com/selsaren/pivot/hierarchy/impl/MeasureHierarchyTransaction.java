/*
 * Wraps a MeasureHierarchy and gathers changes in two collectors, each a fresh MeasureHierarchy
 * copied from the base by createCollector. prepareCommit merges the contributions gathered in
 * addedDelta into the base and records the resulting added and removed members. All work happens
 * there, so commit has nothing left to do.
 */
package com.selsaren.pivot.hierarchy.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyCollector;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;

/**
 * {@link IMeasureHierarchy}-{@link IHierarchyTransaction} implementation.
 */
public class MeasureHierarchyTransaction
		extends
		  AHierarchyTransaction<MeasureHierarchy, IMeasureHierarchyCollector>
		implements
		  IMeasureHierarchyTransaction
	{

	/**
	 * Constructor.
	 * 
	 * @param base the wrapped measure hierarchy
	 */
	public MeasureHierarchyTransaction(MeasureHierarchy base) {
		// The superclass constructor calls createCollector, which uses only its argument, so no
		// field of this class is needed yet.
		super(base);
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		try {
			// Fresh lists on each call hold only the members of this merge; rollback resets them
			// to null.
			addedMembers = new ArrayList<>();
			removedMembers = new ArrayList<>();
			base.merge(addedDelta, addedMembers, removedMembers);
		} catch (MergeException ex) {
			// A failed merge surfaces as a QuartetRuntimeException wrapping the MergeException.
			throw new QuartetRuntimeException(ex);
		}
	}

	@Override
	public void commit(IEpoch epoch) {
		// Nothing to do
	}

	@Override
	public IMeasureHierarchyCollector createCollector(MeasureHierarchy base) {
		// The copied ArrayList gives each collector its own member list object.
		return new MeasureHierarchy(base.getHierarchyInfo(), new ArrayList<>(base.retrieveMembers()));
	}
}
