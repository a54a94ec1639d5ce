package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Post-processed retrieval computation at ranges, reducing the results
 * of covering locations.
 * This type of computation can be used for linear post-processings.
 * 
 */
public class RangeSharingLinearPostProcessorAggregatesRetrieval extends APostProcessedRetrieval {

	private static final long serialVersionUID = 1L;
	
	/** The underlying retriever */
	protected final ActivePivotAggregatesRetriever retriever;

	/** The task which computes the underlying range retrieval */
	protected final LinearPostProcessorRangeSharingComputer rangeSharingComputer;

	/**
	 * Constructor
	 * 
	 * @param parent The completer which should complete after the completion of this task
	 * @param executionPlan The execution plan of this task
	 * @param partitionId The identifier of the partition handled by the current task
	 * @param location The scope location this task will be retrieving
	 * @param measure The post-processing measure this task will be retrieving
	 * @param postProcessor The post-processor used to compute the result of the local post-processing
	 * @param retriever The underlying retriever
	 */
	public RangeSharingLinearPostProcessorAggregatesRetrieval(
			CancellableCountedCompleter<?> parent,
			ExecutionPlan executionPlan,
			int partitionId,
			IScopeLocation location,
			IPostProcessedMeasure<?> measure,
			ILinearPostProcessor<?> postProcessor,
			ActivePivotAggregatesRetriever retriever) {
		
		super(parent, executionPlan, location, partitionId, measure, postProcessor);
		
		this.retriever = retriever;
		// The computer is built with this retrieval as its parent. It reduces the covering results
		// and hands them back through setRawResult.
		rangeSharingComputer = new LinearPostProcessorRangeSharingComputer(this, executionPlan, partitionId, location);
	}

	@Override
	public void addChild(CancellableCountedCompleter<?> child) {
		// Post-processed children are rewired to complete into the computer instead of this task.
		// The new parent is added before this one is removed.
		if (child instanceof IPostProcessedRetrieval) {
			((IPostProcessedRetrieval) child).addParentRetrieval(rangeSharingComputer);
			((IPostProcessedRetrieval) child).removeParentRetrieval(this);
		} else {
			super.addChild(child);
		}
	}

	@Override
	public void removeChild(CancellableCountedCompleter<?> child) {
		// Mirrors addChild: post-processed children were never registered here, so there is
		// nothing to remove for them.
		if (! (child instanceof IPostProcessedRetrieval)) {
			super.removeChild(child);
		}
	}

	@Override
	public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
		// The computer is reported as its own subtasks rather than as itself. This relies on super
		// returning a modifiable collection.
		Collection<AAggregatesRetrieval> subtaskRetrievals = super.getSubtaskRetrievals();
		subtaskRetrievals.remove(rangeSharingComputer);
		subtaskRetrievals.addAll(rangeSharingComputer.getSubtaskRetrievals());
		return subtaskRetrievals;
	}

	@Override
	protected void removeFromSubtasks() {
		// Uses super's list rather than the overridden one, so the computer itself is among the
		// subtasks unlinked. A subtask is unplanned only when doRemoveParentRetrieval returns
		// true.
		for (AAggregatesRetrieval subtaskRetr : super.getSubtaskRetrievals()) {
			if (subtaskRetr.doRemoveParentRetrieval(this)) {
				subtaskRetr.unplan();
			}
		}
	}

	@Override
	protected void setRawResult(IInternalAggregatesRetrievalResult result) {
		// Keeps only this measure, found by name, from a result that may hold more measures.
		this.result = result.restrictToMeasures(new String[] { measure.getName() });
	}

	public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter() {
		return retriever.createPostProcessedResultWriter(
				this,
				executionPlan.partitioning,
				partition);
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The fence is released in finally, even when the missing-result check throws.
		Object fence = acquireFence();
		try {
			// The computer must have set the result through setRawResult before this task
			// completes.
			if (this.result == null) {
				throw new IllegalStateException("Result should have been set by underlying range sharing computer.");
			}
	
			// Nothing is written for an empty result, and the elapsed timer covers only the write.
			if (this.result != EMPTY_RESULT) {
				startElapsedTimer();
				
				ICompletablePostProcessedRetrievalResultWriter resultWriter = createPostProcessedResultWriter();
				resultWriter.contribute((IAggregatesRetrievalResult) this.result);
				resultWriter.complete();

				stopElapsedTimer();
			}
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public boolean shouldPlanPrefetchers() {
		// No prefetchers are planned, since the data comes from covering locations through the
		// computer.
		return false;
	}

	/**
	 * Replaces a {@link APostProcessedRetrieval} with a
	 * {@link RangeSharingLinearPostProcessorAggregatesRetrieval}, moving the parents to the new task
	 * 
	 * @param retrievalToReplace The retrieval to replace, its parents will be moved to the new retrieval
	 * @param retriever The underlying retriever
	 * @return A new {@link RangeSharingLinearPostProcessorAggregatesRetrieval} task
	 */
	public static RangeSharingLinearPostProcessorAggregatesRetrieval replace(
			APostProcessedRetrieval retrievalToReplace,
			ActivePivotAggregatesRetriever retriever) {
		List<CancellableCountedCompleter<?>> completers = retrievalToReplace.getParents();
		// Precondition: the retrieval being replaced has at least one parent, otherwise get(0)
		// throws. Its post-processor must implement ILinearPostProcessor, or the cast below
		// throws.
		CancellableCountedCompleter<?> firstCompleter = completers.get(0);

		RangeSharingLinearPostProcessorAggregatesRetrieval result = new RangeSharingLinearPostProcessorAggregatesRetrieval(
				firstCompleter,
				retrievalToReplace.executionPlan,
				retrievalToReplace.partition,
				retrievalToReplace.location,
				retrievalToReplace.measure,
				(ILinearPostProcessor<?>) retrievalToReplace.postProcessor,
				retriever);

		// The first parent was already passed to the constructor. The contains check stops any
		// parent from being registered twice.
		for (CancellableCountedCompleter<?> parent : completers) {
			if (!result.getParents().contains(parent)) {
				result.addParentRetrieval(parent);
			}
		}

		return result;
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		// Only the computer is reported as contributing, whatever children are attached.
		return Collections.singleton(rangeSharingComputer);
	}

	/**
	 * Underlying range sharing task computing the result of the enclosing retrieval
	 */
	protected class LinearPostProcessorRangeSharingComputer extends ARangeSharingAggregatesRetrieval {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 * @param parent The completer which should complete after the completion of this task
		 * @param executionPlan The execution plan of this task
		 * @param partition The identifier of the partition handled by the current task
		 * @param location The scope location this task will be retrieving
		 */
		public LinearPostProcessorRangeSharingComputer(
				RangeSharingLinearPostProcessorAggregatesRetrieval parent,
				ExecutionPlan executionPlan,
				int partition,
				IScopeLocation location) {
			super(parent, location, executionPlan, partition);
		}

		@Override
		protected IInternalAggregatesRetrievalResult reduce(IInternalAggregatesRetrievalResult coveringLocationResult) {
			IInternalAggregatesRetrievalResult retrievalResult = coveringLocationResult.reduceLinearPostProcessedMeasure(
					location,
					RangeSharingLinearPostProcessorAggregatesRetrieval.this.measure,
					(ILinearPostProcessor<?>) RangeSharingLinearPostProcessorAggregatesRetrieval.this.postProcessor);
			return retrievalResult;
		}

		@Override
		protected void setRawResult(IInternalAggregatesRetrievalResult result) {
			super.setRawResult(result);
			// Passes the stored result up to the enclosing retrieval, which narrows it to its
			// single measure.
			RangeSharingLinearPostProcessorAggregatesRetrieval.this.setRawResult(getRawResult());
		}

		@Override
		protected Object createEmptyResult() {
			// An empty result at this location, holding the enclosing retrieval's single measure.
			return new PointListRetrievalResult(location, Collections.singleton(RangeSharingLinearPostProcessorAggregatesRetrieval.this.measure));
		}

		@Override
		public Collection<? extends IMeasureMember> getMeasures() {
			return Collections.singleton(RangeSharingLinearPostProcessorAggregatesRetrieval.this.measure);
		}

		@Override
		protected void unplan() {
			removeFromSubtasks();
		}

		@Override
		protected IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(ExecutionPlan executionPlan) {
			// This computer is never stored in an execution plan column, so asking for one is an
			// error.
			throw new UnsupportedOperationException("The LinearPostProcessorRangeSharingComputer is created by its parent range sharing retrieval, it is not visible in the execution plan");
		}
	}
}
