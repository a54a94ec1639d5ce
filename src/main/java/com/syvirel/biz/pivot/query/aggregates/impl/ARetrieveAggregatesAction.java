/*
 * Abstract cancellable task that runs a batch of retrieval descriptions through an aggregates
 * retriever and turns the retriever's state into a typed result. computeSafely installs the
 * retriever's context, prefetches, then executes everything planned, passing this task to both
 * calls; the previous context is restored even when these steps throw. On regular completion
 * computeResult fills the result, and getRawResult checks for interruption before returning it.
 * Exceptional completion goes to completeExceptionallyIfNeeded.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Represent an Action that can be used to retrieve some aggregates. This task is interruptible.
 *
 *
 * @param <T> returned type
 */
public abstract class ARetrieveAggregatesAction<T> extends CancellableCountedCompleterWithChildren<T> {
	
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The {@link IActivePivotAggregatesRetriever} */
	protected final IActivePivotAggregatesRetriever aggRetriever;
	
	/** The retrieval descriptions */
	protected final Collection<? extends IAggregatesRetrievalDescription> retrievals;
	
	/** The effective result */
	protected T result;
	
	public ARetrieveAggregatesAction(CountedCompleter<?> completer, IActivePivotAggregatesRetriever aggRetriever, Collection<? extends IAggregatesRetrievalDescription> retrievals) {
		super((CountedCompleter) completer);
		this.aggRetriever = aggRetriever;
		this.retrievals = retrievals;
	}
	
	protected void computeSafely() throws Throwable {
		// A null or empty batch skips the context setup, the prefetch and the execution.
		if(retrievals == null || retrievals.isEmpty())
			return;

		final IActivePivotAggregatesRetriever aggRetriever = this.aggRetriever;
		// ensureContext hands back the context that was in place before, and the finally block
		// restores it even if prefetch or execution fails.
		final IContextSnapshot previousContext = aggRetriever.ensureContext();
		try {	
			// Prefetch
			aggRetriever.prefetch(this, retrievals);

			// Execute !
			aggRetriever.executeAllPlanned(this);
		}
		finally {
			aggRetriever.restoreContext(previousContext);
		}
	}
	
	protected void afterCompute(Throwable t) {
		// Under CountedCompleter rules this only lowers the pending count while work is still
		// outstanding; completion runs once the count is already zero.
		tryComplete();
	}
	
	@Override
	public StringBuilder printPendingCompletersRecursively(
			StringBuilder sb,
			int indentation,
			Map<CancellableCountedCompleterWithChildren<?>, Integer> visitedCompleters) {
		// The whole current plan is printed as a header before the inherited tree of pending
		// completers.
		indent(sb, indentation).append("Adding full query plan to the list of pending completers").append(NEWLINE);
		indent(sb, indentation).append("========================================================").append(NEWLINE);
		aggRetriever.printCurrentPlan(sb, indentation, true);
		indent(sb, indentation).append(NEWLINE);
		indent(sb, indentation).append("========================================================").append(NEWLINE);
		return super.printPendingCompletersRecursively(sb, indentation, visitedCompleters);
	}
	
	@Override
	public T getRawResult() {
		// The result stays null until onRegularCompletion has assigned it, so a read before then
		// returns null once the interruption check passes.
		interruptor.checkInterruption();
		return result;
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The result is assigned before quietlyComplete, so anyone waiting on this task sees it
		// set; quietlyComplete marks the task done without running completion hooks again.
		super.onRegularCompletion(caller);
		result = computeResult(aggRetriever);
		quietlyComplete();
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		return completeExceptionallyIfNeeded(ex, caller);
	}
	
	/**
	 * Based on the given {@link IActivePivotAggregatesRetriever} result, compute the effective result of type <T>. 
	 */
	protected abstract T computeResult(IActivePivotAggregatesRetriever aggRetriever);

	@Override
	public String toString() {
		// The retrieval descriptions are printed with their collection's own toString.
		return getClass().getSimpleName() + " [" + "retrievals=" + retrievals + "]";
	}
}
