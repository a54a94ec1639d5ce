/*
 * Buffers row pairs and later replays them through the binding's column bindings. execute(from,
 * to) applies every buffered copy and then every buffered aggregation to each column in that
 * range, and getSize reports the column count as the range to cover.
 */
package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.concurrent.impl.BoundedAction;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;

import java.util.Arrays;

public class DeferredAggregationAction extends BoundedAction {

	/**
	 * 16 << 10 = 16384; copy and aggregate return true once a list already held this many pairs,
	 * which tells the caller to flush.
	 */
	static final int TASK_THRESHOLD = 16 << 10;

	int[] copy = new int[64];
	int copyCount = 0;

	int[] aggregation = new int[64];
	int aggregationCount = 0;

	final IAggregateStoreBinding binding;

	public DeferredAggregationAction(IAggregateStoreBinding binding){
		this.binding = binding;
	}

	public boolean copy(int row, int projectionRow){
		// Make sure there's enough places for the new copy
		if(copyCount >= copy.length >>> 1){
			// Each pair takes two ints, so the array doubles once it is half full: 64 ints hold 32
			// pairs and grow to 128 ints on the 33rd pair.
			copy = Arrays.copyOf(copy, copy.length << 1);
		}

		// Copy row in memory
		copy[copyCount << 1] = row;
		copy[(copyCount << 1) + 1] = projectionRow;

		return copyCount++ >= TASK_THRESHOLD;
	}

	public boolean aggregate(int row, int projectionRow){
		if(aggregationCount >= aggregation.length >>> 1){
			aggregation = Arrays.copyOf(aggregation, aggregation.length << 1);
		}

		aggregation[aggregationCount << 1] = row;
		aggregation[(aggregationCount << 1) + 1] = projectionRow;

		return aggregationCount++ >= TASK_THRESHOLD;
	}


	public void execute(int from, int to) throws Exception {
		for(int c = from ; c < to ; c++){
			binding.getColumnBindings()[c].copy(copy, copyCount);
			binding.getColumnBindings()[c].aggregate(aggregation, aggregationCount);
		}
	}

	@Override
	public int getSize() {
		return binding.getColumnBindings().length;
	}

	public int getThreshold() {
		return 1;
	}

}
