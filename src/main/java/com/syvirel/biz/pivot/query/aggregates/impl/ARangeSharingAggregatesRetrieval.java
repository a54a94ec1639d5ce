package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.set.hash.THashSet;

import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * This class represents an aggregate retrieval that is completed by a child aggregate retrieval with a different range.
 * The result of the completing child is then reduced to the scope of this retrieval.
 *
 */
public abstract class ARangeSharingAggregatesRetrieval extends AAggregatesRetrievalWithResult{
	
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOGGER = Logger.getLogger(ARangeSharingAggregatesRetrieval.class.getName());

	/** The only child aggregate retrieval that this retrieval is waiting for */
	protected IAggregatesRetrieval completingChildRetrieval;


	/**
	 * Constructor
	 * 
	 * @param parent The completer that should onCompletion only when this completer completes
	 * @param location The ScopeLocation representing the scope under which this Retrieve must evaluate the Scoped Measures
	 * @param executionPlan executionPlan this retrieve belongs to
	 * @param partition the partition this retrieval operates on
	 */
	public ARangeSharingAggregatesRetrieval(CancellableCountedCompleter<?> parent, IScopeLocation location, ExecutionPlan executionPlan, int partition) {
		super(parent, executionPlan, location, partition);
	}

	/**
	 * The pending count is left unchanged when children are added or removed, so completion is
	 * driven by the completing child rather than by a child count.
	 */
	protected void incrementCountAfterAddingChild() {
		// Do nothing, the pending count is not changed when a child is added.
	}

	protected void decrementCountAfterRemovingChild() {
		// Do nothing, the pending count is not changed when a child is removed.
	}
	
	@Override
	public void removeInFlightChild(CancellableCountedCompleter<?> child) throws IllegalStateException {
		LOGGER.warning("Remove in-flight child for range-sharing retrievals. Range-sharing parent: " + this + ", childToRemove: " + child);
		super.removeInFlightChild(child);
	}

	/**
	 * This retrieval has no work of its own; its result is produced only in onRegularCompletion.
	 */
	@Override
	public void asyncExec() {
		// Nothing to execute
	}

	@Override
	public boolean syncExec() {
		return true;
	}
	
	protected void computeSafely() throws Throwable {
		// Nothing to do at the leaf completer level
	}

	protected void afterCompute(Throwable t) {
		// Nothing to do
	}
	
	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// Only the first completion is handled, the later ones re-register this retrieval as a child of its completer
		if (!compareAndSetPendingCount(0, Integer.MAX_VALUE)) {
			CancellableCountedCompleterWithChildren.addChild(getCompleter(), this);
			return;
		}
		
		// The caller is either a sub-completer whose multi-completer is the child retrieval, or
		// the child retrieval itself. Any other caller ends in an exception.
		if (caller instanceof MultiCancellableCountedCompleter.Completer) {
			MultiCancellableCountedCompleter<?> childRetrieval = ((MultiCancellableCountedCompleter.Completer) caller).getMultiCompleter();
			
			if (childRetrieval instanceof AAggregatesRetrieval)
				completingChildRetrieval = (AAggregatesRetrieval) childRetrieval;
			else
				throw new QuartetRuntimeException("ARangeSharingAggregatesRetrieval is supposed to be completed by it's child aggregate retrieval. Completion caller's parent is " + childRetrieval);
		} else if (caller instanceof AAggregatesRetrieval) {
			completingChildRetrieval = (AAggregatesRetrieval) caller;
		} else {
			throw new QuartetRuntimeException("ARangeSharingAggregatesRetrieval is supposed to be completed by it's child retrieval. Completion caller is " + caller);
		}
		
		// Only the completing child's result is read; it is then reduced to this retrieval's
		// scope.
		final IInternalAggregatesRetrievalResult childResult = completingChildRetrieval.getResult();
		
		// The timer starts after the child has finished, so the measured time covers only the
		// reduction.
		startElapsedTimer();
		// A null or empty child result is not reduced; null is passed on as this retrieval's
		// result.
		if(childResult != null && !childResult.isEmpty()) {
			setRawResult(reduce(childResult));
		}
		else {
			setRawResult(null);
		}
	}
	
	/**
	 * Reduce the result of the given result according to the retrieval scope of the completing aggregates retrieval.
	 * 
	 * @param childResult the given aggregate retrieval result.
	 * @return the reduced result.
	 */
	protected abstract IInternalAggregatesRetrievalResult reduce(IInternalAggregatesRetrievalResult childResult);
	
	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		// The completing child and its own contributing children
		Set<IAggregatesRetrieval> childrenRetrieval = contributingChildren;
		// Built once, then cached in contributingChildren. It needs completingChildRetrieval,
		// which is set only in onRegularCompletion.
		if(childrenRetrieval == null) {
			assert completingChildRetrieval != null : "This method should not be called before onRegularCompletion";
			
			// Propagate to the completing child retrieval contributing children.
			childrenRetrieval = new THashSet<>();
			childrenRetrieval.add(completingChildRetrieval);
			final Set<IAggregatesRetrieval> children = completingChildRetrieval.getContributingChildren();
			// The set is transitive: the completing child plus all of its contributing children.
			// THashSet drops duplicates.
			childrenRetrieval.addAll(children);
			
			contributingChildren = childrenRetrieval;
		}
		return childrenRetrieval;
	}
}
