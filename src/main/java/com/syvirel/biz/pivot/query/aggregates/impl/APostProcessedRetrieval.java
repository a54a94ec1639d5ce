/*
 * Abstract retrieval of one post-processed measure, holding that measure and its post-processor.
 * It computes nothing itself: asyncExec either uses up one pending dependency or forks the task,
 * and the compute step just tries to complete. Its sibling retrievals are looked up in the
 * execution plan by measure. Subclasses can use the fence helpers around their own work.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.memory.impl.ActiveCollector;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;

/**
 * Abstract retrieval of a single {@link IPostProcessedMeasure}.
 * <p>
 * Such a retrieval is driven by {@link ExecutionPlan#getPostProcessedRetrievalsColumn(IPostProcessedMeasure)}.
 *
 */
public abstract class APostProcessedRetrieval extends AAggregatesRetrievalWithResult implements
		IPostProcessedRetrieval {
	
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	protected final IPostProcessedMeasure<?> measure;
	protected final IPostProcessor<?> postProcessor;
	
	public APostProcessedRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, int partition, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		super(parent, executionPlan, location, partition);
		this.measure = measure;
		this.postProcessor = postProcessor;
	}

	@Override
	public final void asyncExec() {
		// The call returns the pending count seen before it and decrements only if that count is
		// positive, so the task forks once no dependency is left; with a count of 2, the first two
		// calls bring it to 0 and only the third call forks.
		if (decrementPendingCountUnlessZero() == 0)
			fork();
	}

	protected final void computeSafely() throws Throwable {
		// Nothing to compute here
	}
	
	protected final void afterCompute(Throwable t) {
		// Because computeSafely does nothing, completion is attempted right away; CountedCompleter
		// then decides from the pending count whether the parent is notified.
		tryComplete();
	}
	
	@Override
	public Collection<? extends IPostProcessedMeasure<?>> getMeasures() {
		// The set holds only this retrieval's single measure.
		return Collections.singleton(measure);
	}

	@Override
	public IPostProcessedMeasure<?> getMeasure() {
		return measure;
	}

	public IPostProcessor<?> getPostProcessor() {
		return postProcessor;
	}

	@Override
	protected IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(ExecutionPlan executionPlan) {
		// The column is chosen by this retrieval's measure, so retrievals of other post-processed
		// measures sit in other columns.
		return executionPlan.getPostProcessedRetrievalsColumn(getMeasure());
	}

	protected Object acquireFence() {
		// The returned token is what releaseFence expects back, so the two calls go in pairs.
		return ActiveCollector.acquireFastFence();
	}
	
	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}
}
