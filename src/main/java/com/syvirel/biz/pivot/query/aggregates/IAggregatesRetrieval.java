package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.dic.IWritableDictionary;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Interface for an aggregates retrieval.
 * Can be treated as a future for an {@link IInternalAggregatesRetrievalResult}.
 * </p>
 * <p>
 * Implementations of this interface are associated to a {@link IHierarchiesProvider},
 * on which the result will be aggregated.
 * </p>
 *
 */
public interface IAggregatesRetrieval extends IScopedAggregatesRetrievalDescription {
	/** @return the result of the retrieval. */
    IInternalAggregatesRetrievalResult getResult();

	/**
	 * Adds a parent to this retrieval.
	 * {@link CancellableCountedCompleter} is a fork/join task able to correctly handle
	 * a tree of tasks (and sub tasks) and their cancellation.
	 * Keeping this in mind, the user can now add at runtime some parents to any
	 * retrieval.
	 *
	 * @param parent
	 * 		{@link CancellableCountedCompleter} to add as a parent
	 */
	void addParentRetrieval(CancellableCountedCompleter<?> parent);

	/**
	 * Removes a parent to this retrieval.
	 * {@link CancellableCountedCompleter} is a fork/join task able to correctly handle
	 * a tree of tasks (and sub tasks) and their cancellation.
	 * Keeping this in mind, the user can now add or remove some parents of
	 * any retrieval at runtime.
	 *
	 * @param parent
	 * 		{@link CancellableCountedCompleter} to remove as a parent
	 */
	void removeParentRetrieval(CancellableCountedCompleter<?> parent);

	/** @return all current parents. */
	List<CancellableCountedCompleter<?>> getParents();

	/**
	 * <p>Starts executing the task with one of its parent and returns immediately.</p>
	 * <p>The completion of the task is non-deterministic and the task can be completed at any
	 * point during the call.</p>
	 */
	void asyncExec();

	/**
	 * Starts executing the task in the current thread.
	 *
	 * @return true if the retrieval was executed, false if it had been canceled.
	 */
	boolean syncExec();
	
	/**
	 * Complete the aggregates retrieval with the result <code>V</code>.
	 *
	 * @param result
	 * 		result of the aggregates retrieval
	 */
    void complete(IInternalAggregatesRetrievalResult result);

	/**
	 * Completes exceptionally exception <code>apocalypse</code> this aggregates retrieval.
	 *
	 * @param apocalypse
	 * 		throwable for exception
	 */
    void completeExceptionally(Throwable apocalypse);

	/**
	 * Cancels the aggregates retrieval.
	 *
	 * @param cause
	 * 		cause of the cancellation
	 */
    void cancel(Throwable cause);

	/** @return true if this retrieval has a result. */
    boolean hasResult();

	/**
	 * Add this retrieval and all its dependencies and parents as an aggregates retrieval description,
	 * to the given string builder
	 *
	 * @param builder
	 * 		string builder on which to appen the detail
	 * @param tabNb
	 * 		number of tabs alignement for the appending operation
	 * @param descriptions
	 * 		Recapitulation of descriptions already displayed
	 * @param started
	 * 		Whether or not this completer has started its computation
	 * @param elapsedTime
	 *      run time of this retrieval
	 * @param hierarchies
	 *      hierarchies used to print the locations
	 */
	void addDetailsRecursively(StringBuilder builder, int tabNb, IWritableDictionary<IAggregatesRetrieval> descriptions, boolean started, long elapsedTime, List<? extends IHierarchy> hierarchies);

	/**
	 * Print all the tree of dependencies of this retrieval.
	 *
	 * @param result
	 * 		Where to print the tree in the form of a string builder
	 * @param tabNb
	 * 		Number of "\t" of alignment
	 * @param pendingConfirmations
	 * 		Already pending tasks, and the number of confirmation they need to be considered completed (useful to detect awaken root parents)
	 */
	StringBuilder printPendingCompletersRecursively(StringBuilder result, int tabNb, Map<CancellableCountedCompleterWithChildren<?>, Integer> pendingConfirmations);

	/**
	 * The plan this retrieval belongs to; it is used to find the sibling retrievals planned with
	 * it.
	 */
	IExecutionPlan getExecutionPlan();

	/**
	 * The root parent is the most ancestor of the parent tree of this task.
	 * 
	 *  @return the root parent of this retrieval.
	 */
	CancellableCountedCompleter<?> getRootParent();

	/**
	 * Return the run time of this retrieval.
	 *
	 * @return the run time of this retrieval.
	 */
	long getElapsedTime();

	/**
	 * Returns the set of children that have actually contributed to the retrieval.
	 * The set will normally contain the actual children is it is computed in the
	 * {@link #complete(IInternalAggregatesRetrievalResult)} method.
	 * If the retrieval has not been custom completed, then it will be evaluated from the result.
	 *
	 * @return
	 * 		the set of children that have actually contributed to the retrieval.
	 */
	Set<IAggregatesRetrieval> getContributingChildren();

	/**
	 * @return
	 * 		true if the result for this retrieval can be shared between different measures.
	 */
	boolean isRangeShareable();
}
