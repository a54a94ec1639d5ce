/*
 * Evaluates one post-processed measure at one scope location for one partition, once the
 * counted-completer children it waits on have finished. On regular completion it starts its timer,
 * runs evaluate and stores the result as the task's raw result before the parent is signalled.
 * Evaluate runs the post-processor against an AdvancedAggregatesRetriever built over this task.
 * Underlying results, missing retrievals and the result writer all go through the shared
 * ActivePivotAggregatesRetriever, always scoped to the plan's partitioning and this task's
 * partition.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.PostProcessorEvaluationException;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.InefficientPrefetchException;
import com.syvirel.fwk.QuartetException;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Base post processed aggregates retrieval.
 *
 */
public class PostProcessedAggregatesRetrieval extends APostProcessedRetrieval implements IPostProcessedRetrieval  {

    /** Default serial version UID */
	private static final long serialVersionUID = 1L;

	/** Base aggregates retriever */
	protected final ActivePivotAggregatesRetriever retriever;

	/** The behaviour to be undertaken when we find an underlying retrieval has been missed */
	protected final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior;


    /**
     * Constructor.
     */
    public PostProcessedAggregatesRetrieval(
                        final CancellableCountedCompleter<?> parent,
					    final ExecutionPlan executionPlan,
						final IScopeLocation location,
						final int partition,
						final IPostProcessedMeasure<?> measure,
						final IPostProcessor<?> postProcessor,
						final ActivePivotAggregatesRetriever retriever,
						final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior) {
		
		super(parent, executionPlan, location, partition, measure, postProcessor);
		this.retriever = retriever;
		this.missedPrefetchBehavior = missedPrefetchBehavior;
	}

	/**
	 * Evaluates the post processor.
	 * <p>
	 * Acquires, and then releases, the vector fence (if any).
	 *
	 * @return the result
	 */
	public IInternalAggregatesRetrievalResult evaluate() throws QuartetException {

		
		// The fence and the context are taken before the try, so the finally block releases
		// exactly what was acquired, in reverse order.
		final Object fence = acquireFence();
		final IContextSnapshot oldContext = retriever.ensureContext();

		try {
			// This local shadows the field only inside the try block; the finally block below uses
			// the field to restore the context.
			final AdvancedAggregatesRetriever retriever = new AdvancedAggregatesRetriever(this, this.retriever.getMeasuresProvider());

			this.getPostProcessor().compute(getLocation(), retriever);

			// The writer is filled by the post-processor's compute call, so completing it turns
			// what was written into this task's result.
			return retriever.writer.complete();
		} catch (Throwable t) {

			// These two exception types pass through unchanged; any other throwable is wrapped
			// with the measure name and location so the failing measure can be identified.
			if (t instanceof InefficientPrefetchException || t instanceof PostProcessorEvaluationException) {
				throw t;
			} else {
				throw new PostProcessorEvaluationException(t, "activepivot-core", "EXC_PP_EVALUATION", new Object[] {measure.getName(), location });
			}
		} finally {
			retriever.restoreContext(oldContext);
			releaseFence(fence);
		}
	}

	public IMissedPrefetchBehavior.Behavior getMissedPrefetchBehavior() {
		return this.missedPrefetchBehavior;
	}

	public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter() {
		// The writer receives the plan's partitioning and this partition, so the result it builds
		// matches the slice this task covers.
		return retriever.createPostProcessedResultWriter(this, this.executionPlan.partitioning, this.partition);
	}

	public IAggregatesRetrievalResult getUnderlyingResult(IAggregatesRetrievalDescription retrievalDesc, List<IMeasureMember> missingMeasures) {
        // Measures the retriever cannot serve are collected into missingMeasures for the caller to
        // handle.
        return retriever.getResult(retrievalDesc.getLocation(),
				retrievalDesc.getMeasures(),
                executionPlan.partitioning,
                partition,
                missingMeasures);
	}

	public ScopedAggregatesRetrievalResult getUnderlyingResults(Collection<? extends IAggregatesRetrievalDescription> retrievalDescs,
			List<IAggregatesRetrievalDescription> missingRetrievals) {
        // Retrievals that cannot be served are collected into missingRetrievals, which can later
        // be passed to performMissingRetrievals.
        return retriever.getScopedResults(retrievalDescs, executionPlan.partitioning, partition, missingRetrievals);
	}

	public void performMissingRetrievals(ScopedAggregatesRetrievalResult resultWithMissingRetrievals,
			List<IAggregatesRetrievalDescription> missingRetrievals
	) {
		retriever.performMissingRetrievals(resultWithMissingRetrievals, 
				missingRetrievals,
                executionPlan.partitioning,
                partition);
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
	    // The timer starts before evaluate, so the elapsed time covers the post-processor
	    // evaluation.
	    startElapsedTimer();
		final IInternalAggregatesRetrievalResult result = evaluate();
		// The result must be set before super is called, so the parent never completes without it.
		setRawResult(result);
		super.onRegularCompletion(caller);
	}

	@Override
	public boolean shouldPlanPrefetchers() {
		// This retrieval always asks for prefetchers to be planned.
		return true;
	}
}
