package com.syvirel.biz.pivot.contribution;

import com.selsaren.agg.ITimestamp;
import com.selsaren.store.record.IRecordBlock;

import java.util.List;

/**
 * Factory for Contribution tasks.
 * 
 * 
 *
 */
public interface IContributionPipeline {

	/**
	 * Build a set of ContributionTask (one per datastore partition) to process the given records.
	 * 
	 * @param partitionManager the partition the records belong to
	 * @param contributions a batch of contribution records that will be processed by this pipeline
	 * @param deletions a batch of deletion records that will be processed by this pipeline
	 * @param dropConditionsFields the fields parameters used in the drop conditions
	 * @param timestamp the commit timestamp
	 * 
	 * @return an array of tasks (one per datastore partition).
	 */
	IContributionTask[] createContributionTasks(int partitionManager, IRecordBlock<?> contributions, IRecordBlock<?> deletions, List<int[]> dropConditionsFields, ITimestamp timestamp);

}
