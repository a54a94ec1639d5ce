package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * <p>
 * Reach out to an ActivePivot and asynchronously retrieve values for a
 * collection of points in the pivot.
 * </p>
 * <p>
 * API is trough the {@link #retrieveAggregates(Collection, Collection)}
 * method, but {@link #prefetch(CancellableCountedCompleter, Collection, Collection)},
 * {@link #executeAllPlanned(CancellableCountedCompleter)} and {@link #getResults(Collection)} can be
 * used for better performance. <b>For performance purposes, it is
 * strongly advised to use these methods instead of the basic API.</b>
 * </p>
 * <p>
 * Usage of the advanced API (with prefetch, executeAllPlanned and
 * getResults) can be as follow :
 * </p>
 * 
 * <pre>
 * Collection<ILocation> inputLocations = ...;
 * Collection<String> outputMeasures = ...;
 * 
 * <i>// Plan all async tasks :</i>
 * Set<IAggregatesRetrievalDescription> descriptions = retriever.prefetch(parent, inputLocations, outputMeasures);
 * 
 * <i>// Execute all planned async tasks :</i>
 * retriever.executeAllPlanned(parent);
 * 
 * <i>// Aggregate results :</i>
 * IInternalScopedAggregatesRetrievalResult results = retriever.getResults(descriptions);
 * </pre>
 * 
 *
 */
public interface IActivePivotAggregatesRetriever {
	/**
	 * <p>
	 * Minimal method to get ActivePivot values for a collection of points
	 * and measures.
	 * </p>
	 * <p>
	 * For best performance, prefer the following methods :
	 * 
	 * <ul>
	 * <li>{@link #prefetch(CancellableCountedCompleter, Collection, Collection)}</li>
	 * <li>{@link #executeAllPlanned(CancellableCountedCompleter)}</li>
	 * <li>{@link #getResults(Collection)}</li>
	 * </ul>
	 * </p>
	 * 
	 * @param inputLocations
	 *            a collection of point locations (can have wildcards) 
	 * @param outputMeasures
	 *            names of measures whose values must be retrieved on the
	 *            corresponding input location
	 * @return the pivot values in a basic/blocking fashion.
	 * @throws RetrievalException
	 *             if a retrieval error occurs
	 */
	ICellSet /* TODO: ICellSet restrictions. */
	retrieveAggregates(Collection<ILocation> inputLocations,
			Collection<String> outputMeasures) throws RetrievalException;

	/**
	 * <p>
	 * Minimal method to asynchronously retrieve ActivePivot values for a collection of
	 * points and measures.
	 * </p>
	 * <p>
	 * For best performance, prefer the following methods (in order) :
	 * 
	 * <ul>
	 * <li>{@link #prefetch(CancellableCountedCompleter, Collection, Collection)}</li>
	 * <li>{@link #executeAllPlanned(CancellableCountedCompleter)}</li>
	 * (<li>operations of the <code>cube</code> module to aggregate results</li>)
	 * <li>{@link #getResults(Collection)}</li>
	 * </ul>
	 * </p>
	 * 
	 * @param parent
	 *            if provided, the plan will be added as a child to this
	 *            {@link CountedCompleter} in order to support
	 *            task cancellation.
	 * @param inputLocations
	 *            a collection of point locations (can have wildcards). If
	 *            null is passed, the location of the <code>parent</code>
	 *            will be used instead.
	 * @param outputMeasures
	 *            names of measures whose values must be retrieved on the
	 *            corresponding input location. If null is passed, the
	 *            measures of the <code>parent</code> will be used instead.
	 * @return a future of the cell set holding the retrieved values
	 */
	public Future<ICellSet> retrieveAggregatesAsync(
			CountedCompleter<?> parent,
			Collection<ILocation> inputLocations,
			Collection<String> outputMeasures);

	/**
	 * Register new postprocessing tasks to the retriever for the provided
	 * descriptions.
	 * <p>
	 * User MUST then call {@link #executeAllPlanned(CancellableCountedCompleter)} to execute the
	 * plan and {@link #getResults(Collection)} to get the result of
	 * the execution.
	 * </p>
	 * <p>
	 * {@link #retrieveAggregates(Collection, Collection)} and any
	 * similar method call the three methods automatically, and does
	 * not require previous plannification. 
	 * </p>
	 * 
	 * @param parent
	 *            if provided, the plan will be added as a child to this
	 *            {@link CancellableCountedCompleter} in order to support
	 *            task cancellation.
	 * @param descriptions a collection of retrieval description to prefetch
	 */
	public void prefetch(
			CancellableCountedCompleter<?> parent,
			Collection<? extends IAggregatesRetrievalDescription> descriptions);

	/**
	 * Register new postprocessing tasks to the retriever for the provided
	 * locations and measures combinations.
	 * 
	 * <p>
	 * User MUST then call {@link #executeAllPlanned(CancellableCountedCompleter)} to execute the
	 * plan and {@link #getResults(Collection)} to get the result of
	 * the execution.
	 * <p>
	 * <p>
	 * {@link #retrieveAggregates(Collection, Collection)} and any
	 * similar method call the three methods automatically, and does
	 * not require previous plannification.
	 * </p>
	 * 
	 * @param parent
	 *            if not null, the plan will be added as a child to this
	 *            {@link CancellableCountedCompleter} in order to support
	 *            task cancellation.
	 * @param wildcardLocations
	 *            the set of {@link ILocation locations} to prefetch at
	 * @param measureNames
	 *            the set of measure names to prefetch
	 * @return the set of planned retrieval newly added to the planning
	 */
	public Set<IAggregatesRetrievalDescription> prefetch(
			CancellableCountedCompleter<?> parent,
			Collection<ILocation> wildcardLocations,
			Collection<String> measureNames);

	/**
	 * Execute all plans sequentially.
	 * Must be called after at least one call to
	 * {@link #prefetch(CancellableCountedCompleter, Collection, Collection)}, but
	 * only once before multiple calls to {@link #getResults(Collection)}.
	 * 
	 * <p>
	 * {@link #retrieveAggregates(Collection, Collection)} and any
	 * similar method call the three methods automatically, and does
	 * not require previous plannification.
	 * </p>
	 * 
	 * @param parent 
	 *            the completer under which the planned tasks are executed
	 */
	public void executeAllPlanned(final CancellableCountedCompleter<?> parent);


	/**
	 * Returns the results of the execution of all plans corresponding to a
	 * {@link #prefetch(CancellableCountedCompleter, Collection, Collection)}.
	 * Must be called after at least one call to {@link #prefetch}, and once also
	 * at least one call to {@link #executeAllPlanned(CancellableCountedCompleter)}.
	 * 
	 * <p>
	 * {@link #retrieveAggregates(Collection, Collection)} and any
	 * similar method call the three methods automatically, and does
	 * not require previous plannification.
	 * </p>
	 * 
	 * @param descriptions
	 * 		the collection of descriptions for which to return results
	 * @return a cell set with the result at the correct coordinates
	 */
	public IInternalScopedAggregatesRetrievalResult getResults(
			final Collection<? extends IAggregatesRetrievalDescription> descriptions);
	
	/**
	 * <p>
	 * Return a value indicating the number of tasks waiting in the plan.
	 * </p> 
	 * 
	 * @return an integer indicating the number of waiting tasks in the
	 *         plan
	 */
	public int getNumPlannedRetrievals();

	/**
	 * Ensures that the current context have the right context values required to perform the retrieval.
	 *
	 * @return A context snapshot to restore for exiting the method.
	 */
	public IContextSnapshot ensureContext();

	/**
	 * Restore the former context of the thread, before the retrieval.
	 *
	 * @param snapshot
	 * 		the former context
	 */
	void restoreContext(IContextSnapshot snapshot);

	/**
	 * Return the aggregates retriever associated (for measure selection)
	 * and its underlying measure providers.
	 *
	 * @return a measure provider
	 */
	public IMeasuresProvider getMeasuresProvider();

	/** Adds to <code>result</code> the retrievals currently required to compute the retrieval described by the parameters. */
	public void getRetrievals(Collection<ILocation> locations, Collection<IMeasureMember> measures, Set<IAggregatesRetrieval> result);

	/**
	 * Print the current computation plan that will be used to compute the
	 * next retrieval. Useful for debugging and profiling purpose ONLY.
	 *
	 * @param result
	 * 		the result builder where to print the plan
	 * @param nbTabs
	 * 		current number of "\t" required
	 * @param detailed
	 * 		true if detailed information is required, false otherwise
	 * @return the result builder, with the current plan printed
	 */
	public StringBuilder printCurrentPlan(
			final StringBuilder result,
			final int nbTabs,
			final boolean detailed);
}
