package com.selsaren.pivot.hierarchy.impl;

import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * Base class for {@link IHierarchyTransaction} implementations. Contributions and removals are gathered
 * in {@link IHierarchyCollector}s. Only the collector factory-method has to be implemented.
 * 
 * @param <BaseHierarchy> Hierarchy use internally to create contributions and removals.
 * @param <Collector> Contribution/removal type used in the API.
 */
public abstract class AHierarchyTransaction<BaseHierarchy, Collector extends IHierarchyCollector>
		implements IHierarchyTransaction {
	/**
	 * Collectors are built in the constructor and again on rollback, so these two fields are never
	 * null after construction.
	 */
	protected BaseHierarchy base;
	protected Collector addedDelta;
	protected Collector removedDelta;
	/**
	 * Null until a subclass fills them while preparing a commit, and null again after rollback.
	 */
	protected List<IMember> addedMembers;
	protected List<IMember> removedMembers;

	/**
	 * Constructor.
	 * 
	 * @param base Wrapped {@link IHierarchy}
	 */
	public AHierarchyTransaction(BaseHierarchy base) {
		// base must be set before the factory calls below. Subclass overrides run during this
		// constructor, before subclass fields are set, so they may rely only on base.
		this.base = base;
		this.addedDelta = createContributionCollector(base);
		this.removedDelta = createRemovalCollector(base);
	}

	@Override
	public boolean isEmpty() {
		// The member lists are not checked; emptiness depends only on the two deltas.
		return addedDelta.isEmpty() && removedDelta.isEmpty();
	}

	@Override
	public void rollback() {
		// Fresh collectors drop all gathered changes instead of clearing the old ones, so a
		// collector handed out earlier keeps its content.
		addedDelta = createContributionCollector(base);
		removedDelta = createRemovalCollector(base);
		addedMembers = null;
		removedMembers = null;
	}

	@Override
	public Collector getAddedDelta() {
		return addedDelta;
	}

	@Override
	public Collector getRemovedDelta() {
		return removedDelta;
	}

	@Override
	public List<? extends IMember> getAddedMembers() {
		return addedMembers;
	}

	@Override
	public List<? extends IMember> getRemovedMembers() {
		return removedMembers;
	}

	/**
	 * Creates the {@link IHierarchyCollector} collector designated for gathering contributions
	 * in the {@link #addedDelta}.
	 * 
	 * @param base the wrapped hierarchy
	 * @return the new collector
	 */
	protected Collector createContributionCollector(BaseHierarchy base) {
		// Both factories delegate to the same abstract method by default; override one to give
		// contributions and removals different collector types.
		return createCollector(base);
	}

	/**
	 * Creates the {@link IHierarchyCollector} collector designated for gathering removals
	 * in the {@link #removedDelta}.
	 *
	 * @param base the wrapped hierarchy
	 * @return the new collector
	 */
	protected Collector createRemovalCollector(BaseHierarchy base) {
		return createCollector(base);
	}

	/**
	 * Creates an {@link IHierarchyCollector} for the given hierarchy.
	 * @param base the wrapped hierarchy
	 * @return the new collector
	 */
	public abstract Collector createCollector(BaseHierarchy base);
}
