package com.syvirel.biz.pivot.contribution;

import com.selsaren.agg.ITimestamp;
import com.selsaren.store.record.IRecordBlock;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.QuartetException;

import java.util.List;

/**
 * Holder for global contribution parameters.
 *
 *
 */
public interface IGlobalContributionHolder {
	
	/**
	 * Default underlying store capacity (number of records that can be stored).
	 */
	public static final int DEFAULT_CAPACITY = 1024;
	

	/**
	 * @return the  partition id associated with this contribution holder
	 */
	int getPartitionId();
	
	/**
	 * @return the batch of contributions stored in this contribution holder
	 */
	IRecordBlock<?> getContributions();
	
	/**
	 * @return the batch of fields parameters used in the drop conditions of this dirty batch
	 */
	List<int[]> getDropConditionsFields();

	/**
	 * @return the commit timestamp attached to this contribution holder
	 */
	ITimestamp getTimestamp();
	
	/**
	 * @return the hierarchical mapping of this contribution holder
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * @return converted and pre-processed contributions (in a {@link IContributionHolder})
	 */
	IContributionHolder convertContributions() throws QuartetException;
	
	/**
	 * @return number of records associated to this contribution holder.
	 */
	int size();

}
