package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;

import java.util.concurrent.ForkJoinTask;

/**
 * Double buffering: one DeferredAggregationAction is filled while the other runs.
 */
public class DeferredPointAggregator extends ASynchronousMappingPointAggregator {


	/**
	 * Field initializers run after the super constructor, so binding is already set here.
	 */
	protected DeferredAggregationAction buffer  = new DeferredAggregationAction(binding);
	protected DeferredAction executing;

	/**
	 * Constructor
	 * @param source aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	public DeferredPointAggregator(IPointAggregateStore source, int[] wildcards) {
		super(source, wildcards);
	}

	/**
	 * Alternative constructor used by sub-classes
	 * @param source source aggregate storage
	 * @param destination destination aggregate storage
	 * @param wildcards list of point dimension to aggregate
	 */
	protected DeferredPointAggregator(IPointAggregateStore source,
			ReducedPointAggregateStore destination,
			int[] wildcards) {
		super(source, destination, wildcards);
	}


	@Override
	public void copy(int row, int projectionRow) {
		if(this.buffer.copy(row, projectionRow)){
			flush();
		}
	}

	@Override
	public void aggregate(int row, int projectionRow, int projectionHash) {
		if(this.buffer.aggregate(row, projectionRow)){
			flush();
		}
	}


	protected void flush(){
		// Capacity is grown on the calling thread before the task runs.
		destination.ensureCapacity(destination.pointIndex.size() + buffer.copyCount);

		if(this.executing == null){
			// Create the first task

			this.executing = new DeferredAction(buffer);
			// Outside a ForkJoinPool the task runs inline, so join returns at once later.
			if(ForkJoinTask.inForkJoinPool()){
				executing.fork();
			}else{
				executing.invoke();
			}
			this.buffer = new DeferredAggregationAction(binding);
		}else{
			// Join the currently executing task
			executing.join();

			// After join the previous task's buffer is done. Its arrays are kept and only the
			// counts are reset for reuse.
			DeferredAggregationAction previous = executing.getAction();
			previous.copyCount = 0;
			previous.aggregationCount = 0;

			// Dispatch the buffered update
			this.executing = new DeferredAction(buffer);
			if(ForkJoinTask.inForkJoinPool()){
				executing.fork();
			}else{
				executing.invoke();
			}

			// Swap: the finished buffer becomes the one being filled.
			this.buffer = previous;
		}

	}

	@Override
	public IPointAggregateStore complete() {
		// Aggregate the remaining rows
		if(this.buffer.copyCount > 0 || this.buffer.aggregationCount > 0){
			flush();
		}

		// The last dispatched task must finish before destination is returned.
		if(this.executing != null){
			this.executing.join();
			this.executing = null;
		}

		return destination;
	}

	static class DeferredAction extends RecursiveBoundedAction{

		/** Serial version UID. */
		private static final long serialVersionUID = 8220883855850751456L;

		/**
		 * Constructor
		 * @param action the buffered aggregation action to run
		 */
		public DeferredAction(DeferredAggregationAction action) {
			super(action);
		}

		/**
		 * @return the underlying {@link DeferredAggregationAction}
		 */
		public DeferredAggregationAction getAction(){
			return (DeferredAggregationAction)super.action;
		}

	}

}
