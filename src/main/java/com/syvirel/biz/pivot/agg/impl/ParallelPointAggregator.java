package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

/**
 * Parallel implementation of aggregation.
 *
 *
 */
public class ParallelPointAggregator extends ASynchronousMappingPointAggregator {

	/** Recommended size of aggregate request */
	static final int BATCH_SIZE = 256;

	/**
	 * Upper cast of the source in order to avoid requiring to perform a cast all the time.
	 */
	protected final IPointAggregateStore typedSource;

	/**
	 * Number of pending pairs in rowBuffer.
	 */
	protected int size = 0;

	protected final int[] rowBuffer = new int[BATCH_SIZE << 1];

	protected final List<AggregationTask> pendingTasks = new ArrayList<AggregationTask>();

	protected final BlockPointAggregator mainAggregator;

	/**
	 * Aggregators available for reuse by tasks. Each one is polled by a single task at a time and
	 * offered back when done.
	 */
	protected final Queue<ASynchronousMappingPointAggregator> partialAggregators = new ConcurrentLinkedQueue<ASynchronousMappingPointAggregator>();

	/**
	 * Constructor
	 * @param source source aggregate store
	 * @param wildcards list of point dimension to aggregate
	 */
	public ParallelPointAggregator(IPointAggregateStore source, int[] wildcards) {
		super(source, wildcards);
		this.typedSource = source; // Up-cast to IPointAggregateStore to avoid requiring to perform multiple cast
		// The main aggregator writes straight into this destination, so its results need no merge.
		this.mainAggregator = new BlockPointAggregator(source, destination, wildcards);
		this.partialAggregators.offer(mainAggregator);
	}

	@Override
	public void aggregateRow(int pointPosition, int row) {

		// Once full, flush and retry. After flush size is 0, so the retry only recurses once.
		if(this.size < BATCH_SIZE){
			rowBuffer[this.size << 1] = pointPosition;
			rowBuffer[(this.size << 1) + 1] = row;
			this.size++;
		}else{
			flush();
			aggregateRow(pointPosition, row);
		}
	}

	protected void flush(){
		if(this.size > 0){
			// Copied so rowBuffer can refill while the task runs.
			final AggregationTask task = new AggregationTask(Arrays.copyOf(rowBuffer, this.size << 1), 0, this.size);

			// Only forked tasks need a join later; invoked tasks have already finished.
			if(ForkJoinTask.inForkJoinPool()){
				task.fork();
				pendingTasks.add(task);
			}else{
				task.invoke();
			}
			this.size = 0;
		}
	}

	@Override
	public IPointAggregateStore complete() {

		// Flush any remaining aggregation
		flush();

		// Wait for the end of every task. The last tasks are more likely to be completed first, so we start
		// by the end of the list.
		for(int i=pendingTasks.size()-1;i>=0;i--){
			pendingTasks.get(i).join();
		}

		// Collapse all local results
		for(int i=0,aggregatorCount=partialAggregators.size();i<aggregatorCount;i++){

			// All tasks are joined, so the queue holds exactly aggregatorCount entries.
			final ASynchronousMappingPointAggregator partial = partialAggregators.poll();

			// Partial aggregators own separate destinations and are merged here.
			if(partial != mainAggregator){
				processLocalResult(partial);
			}
		}

		return destination;
	}


	@Override
	public void copy(int sourceRow, int projectionRow) {
		// This class does not implement the methods returning row positions. Those methods will never be called.
		throw new UnsupportedOperationException();
	}


	@Override
	public void aggregate(int row, int projectionRow, int projectionHash) {
		// This class does not implement the methods returning row positions. Those methods will never be called.
		throw new UnsupportedOperationException();
	}

	void processLocalResult(ASynchronousMappingPointAggregator partial) {

		// The partial point index numbers aggregates 0 to size - 1 in its own order.
		final IWritableIntegerArrayDictionary partialPointIndex = partial.destination.pointIndex;

		final IWritableIntegerArrayDictionary destPointIndex = destination.pointIndex;

		// Create the binding from the partial aggregates to the destination aggregates
		final IAggregationBinding binding = destination.aggregates.bindAggregates(partial.destination.aggregates);

		final int aggregateCount = partialPointIndex.size();
		final int pointLen = wildcards.length;

		// Current size of the index. We don't use the aggregates but the index, as it is the structure
		// updated at that moment in the sequential aggregators.
		int currentSize = destPointIndex.size();

		// Reused while map finds existing points, and replaced after an insert.
		int[] buffer = new int[pointLen];

		// For each aggregation
		for(int a = 0 ; a < aggregateCount ; a++){
			// Read all coordinates
			partialPointIndex.transferCoordinates(a, buffer);

			// Get the corresponding position  in the destination point index
			final int position = destPointIndex.map(buffer);

			// Below the size seen before map means the point already existed.
			if(position < currentSize){
				// No copy, only an aggregation
				binding.aggregate(a, position);
			}else{
				// The copy is more complicated, as we also have to insert the coordinates in the index
				currentSize = position + 1;

				// Create a new buffer as we cannot reuse the old one, now held by the index.
				buffer = new int[pointLen];

				// Make sure the destination aggregate store can hold the copy
				destination.aggregates.ensureCapacity(currentSize);

				// The first occurrence of a point is copied; later ones aggregate into it.
				binding.copy(a, position);
			}
		}
	}

	/**
	 * Aggregation task
	 */
	protected class AggregationTask extends RecursiveAction {

		/** Serial version UID. */
		private static final long serialVersionUID = -2201435731986788970L;

		final int[] rows;
		final int from;
		final int to;

		protected AggregationTask(int[] rows, int from, int to){
			this.rows = rows;
			this.from = from;
			this.to = to;
		}

		@Override
		protected void compute() {

			// Reuse a partial aggregator
			ASynchronousMappingPointAggregator partial = partialAggregators.poll();
			// Every pooled aggregator is busy with another task.
			if(partial == null){
				// Aggregator not available for reuse, create a new one
				partial = new SynchronousPointAggregator(typedSource, wildcards);
			}

			for(int i = from ; i < to; i++){
				// rows is interleaved: point position, then row.
				partial.aggregateRow(this.rows[i << 1], this.rows[(i << 1) + 1]);
			}

			// Complete operations. This is necessary to execute the last aggregation block
			// and reset pending buffers before reusing the aggregator for somebody else.
			partial.complete();

			// Recycle the aggregator
			partialAggregators.offer(partial);
		}
	}

}
