package com.syvirel.biz.pivot.transaction.impl;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;
import java.util.concurrent.RecursiveAction;

/**
 * Sends the records a datastore partition added and removed to the feed of a cube.
 */
public class FeedContributionTask extends RecursiveAction {
	private static final long serialVersionUID = -1404082587813123683L;

	/** The feed of the cube. */
	protected final IDataFeed feed;

	/** The datastore partition of the records. */
	protected final int partitionId;

	/** The added records. */
	protected final IRecordBlock<? extends IRecordReader> adds;

	/** The removed records. */
	protected final IRecordBlock<? extends IRecordReader> removals;

	/** The fields of the conditions that dropped records, may be null. */
	protected final List<int[]> dropConditionsFields;

	/**
	 * Builds a task.
	 *
	 * @param feed the feed of the cube
	 * @param partitionId the datastore partition of the records
	 * @param adds the added records
	 * @param removals the removed records
	 * @param dropConditionsFields the fields of the conditions that dropped records, may be null
	 */
	public FeedContributionTask(IDataFeed feed, int partitionId, IRecordBlock<? extends IRecordReader> adds,
			IRecordBlock<? extends IRecordReader> removals, List<int[]> dropConditionsFields) {
		this.feed = feed;
		this.partitionId = partitionId;
		this.adds = adds;
		this.removals = removals;
		this.dropConditionsFields = dropConditionsFields;
	}

	@Override
	protected void compute() {
		try {
			// compute() cannot throw a checked exception, so the failure is wrapped. It resurfaces
			// in the thread that joins or invokes this task, naming the partition and the feed.
			feed.updateAll(partitionId, adds, removals, dropConditionsFields);
		} catch (ActivePivotTransactionException e) {
			throw new QuartetRuntimeException("The contribution of partition " + partitionId + " to the feed " + feed.getId() + " failed.", e);
		}
	}
}
