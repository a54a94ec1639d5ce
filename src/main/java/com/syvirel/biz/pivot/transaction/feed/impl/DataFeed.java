package com.syvirel.biz.pivot.transaction.feed.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.IContributionTask;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link IDataFeed} implementation.
 *
 */
public class DataFeed implements IDataFeed {

	/** The feed ID */
	protected final int id;
	/** The {@link IContributionPipeline}s */
	protected final IContributionPipeline[] contributionPipelines;
	/** Counter to keep track of number of contributions */
	protected final AtomicLong numContributions = new AtomicLong();
	/** Counter to keep track of number of removals */
	protected final AtomicLong numRemovals = new AtomicLong();
	/** The {@link DataFeed} timestamp */
	protected final ITimestamp timestamp;

	/**
	 * Constructor.
	 * 
	 * @param id the feed ID
	 * @param timestamp the timestamp
	 * @param contributionPipelines the {@link IContributionPipeline}s
	 */
	public DataFeed(
			int id,
			ITimestamp timestamp,
			IContributionPipeline[] contributionPipelines) {
		this.id = id;
		this.timestamp = timestamp;
		this.contributionPipelines = contributionPipelines;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateAll(
			int datastorePartitionId,
			IRecordBlock<? extends IRecordReader> adds,
			IRecordBlock<? extends IRecordReader> removals,
			List<int[]> dropConditionsFields) throws ActivePivotTransactionException {
		try {
			for (int i = 0; i < contributionPipelines.length; ++i) {
				// Each pipeline's tasks are fully performed before the next pipeline's tasks are
				// created, so pipelines contribute one after another in array order.
				performContributionTasks(contributionPipelines[i].createContributionTasks(
						datastorePartitionId,
						adds,
						removals,
						dropConditionsFields,
						this.timestamp));
			}
		} catch (ContributionException ce) {
			throw new ActivePivotTransactionException(ce);
		}

		// Reached only if every pipeline succeeded; on ContributionException neither counter
		// moves. The sizes are those of the blocks passed in, so a filtering subclass counts only
		// the records it kept.
		numContributions.addAndGet(adds.size());
		numRemovals.addAndGet(removals.size());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getNumAdds() {
		return numContributions.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getNumRemovals() {
		return numRemovals.get();
	}

	/**
	 * Puts the current thread to contribute for the provided list of contribution tasks.
	 * 
	 * @param tasks the list of contribution tasks to process
	 * 
	 * @throws ContributionException in case of a contribution error
	 */
	protected void performContributionTasks(IContributionTask[] tasks) throws ContributionException {
		// Sweeps the array with tryPerform, nulling each finished slot so it never runs twice. The
		// loop ends when tasksDone reaches tasks.length, and an empty array returns at once.
		int numTasks = tasks.length;
		int tasksDone = 0;
		while (tasksDone < numTasks) {
			int prevTasksDone = tasksDone;
			for (int t = 0; t < numTasks; t++) {
				IContributionTask task = tasks[t];
				if (task != null && task.tryPerform()) {
					tasks[t] = null;
					tasksDone++;
				}
			}

			// no task was processed
			if (prevTasksDone == tasksDone) {
				// process one task at random, so that the following loop has some opportunity to succeed
				int taskId = ThreadLocalRandom.current().nextInt(numTasks);
				// The random slot may already be done (null); then this round does nothing and
				// another tryPerform sweep follows.
				IContributionTask task = tasks[taskId];
				if (task != null) {
					// Unlike tryPerform, perform is called unconditionally here, so at least one
					// task ends in every round where the slot is still pending.
					task.perform();
					tasks[taskId] = null;
					tasksDone++;
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DataPipeline [id=");
		builder.append(id);
		builder.append(", timestamp=");
		builder.append(timestamp);
		builder.append(']');
		return builder.toString();
	}

}
