package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A "no op" {@link APrimitiveAggregatesRetrieval} that doesn't do any computation but still
 * have the ability to contribute in the graph of aggregates retrievals by counting
 * as a dependency.
 * This retrieval is meaningful when a plugin depends on the retrieval of some aggregates
 * but actually doesn't need the underlying computed values.
 *
 */
public class NoOpPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {

	/** serial VersionUID */
	private static final long serialVersionUID = 1L;
	

	/** The hierarchical mapping */
	protected final IHierarchicalMapping mapping;
	
	/**
	 * Constructor
	 * @param parent the immediate parent
	 * @param location the scope location of this retrieval
	 * @param executionPlan
	 * @param partition
	 * @param mapping
	 */
	public NoOpPrimitiveAggregatesRetrieval(CancellableCountedCompleter<?> parent, IScopeLocation location, ExecutionPlan executionPlan, int partition, IHierarchicalMapping mapping){
		super(parent, executionPlan, location, partition);
		this.mapping = mapping;
		// The result is filled at construction, so it is available without any execution.
		setEmptyResult(); // fill the result, avoid any computation
	}
	
	/**
	 * This retrieval is deliberately kept out of the root parent's children list.
	 */
	@Override
	protected void addToRootParentChildrenList() { /* NOP */ }

	@Override
	public void asyncExec() {
		// The timer still runs, so an elapsed time is recorded even though no work is done.
		startElapsedTimer();
		
		// Nothing to do really.
		
		stopElapsedTimer();
	}
	
	@Override
	public boolean syncExec() {
		startElapsedTimer();
		
		// Nothing to do really.
		
		stopElapsedTimer();
		return true;
	}

	@Override
	protected void addToParentChildren(final CancellableCountedCompleter<?> parent) {
		// Only parents that keep a children list track this retrieval; any other parent is left
		// untouched.
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren)parent).getOrCreateChildrenList().add(this);
		}
	}

	@Override
	protected void removeFromParentChildren(CancellableCountedCompleter<?> parent) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			final List<CancellableCountedCompleter<?>> parentChildren = ((CancellableCountedCompleterWithChildren)parent).getChildren();
			// Removing a child that was never added throws, whether the list is null or lacks this
			// instance.
			if (parentChildren == null || ! parentChildren.remove(this)) {
				throw new IllegalStateException("The given child had never been added to its parent: Child=" + this + ", parent=" + parent);
			}
		}
	}

	@Override
	protected void removeFromParentChildrenInFlight(CancellableCountedCompleter<?> parent) {
		// Removal while in flight follows the same rules as a normal removal.
		removeFromParentChildren(parent);
	}
	
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}
	
	/**
	 * The result is set at construction, so the compute paths must never be reached.
	 */
	protected void computeSafely() {
		throw new UnsupportedOperationException("Compute on a " + this.getClass().getSimpleName() + " should never be called.");
	}

	protected void afterCompute(Throwable t) {
		throw new UnsupportedOperationException("Compute on a " + this.getClass().getSimpleName() + " should never be called.");
	}
	
	/**
	 * Aggregates slices can not be shared for this retrieval type
	 */
	@Override
	public boolean isRangeShareable() {
		return false;
	}

	@Override
	protected void removeFromSubtasks() {
		// Having any subtask is treated as an illegal state, since this retrieval never plans one.
		if (!getSubtaskRetrievals().isEmpty()){
			throw new IllegalStateException("A " + this.getClass()+ " should not have any subtask to unplan");
		}
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		// Counts as a dependency but reports no contributing children.
		return Collections.emptySet();
	}
}
