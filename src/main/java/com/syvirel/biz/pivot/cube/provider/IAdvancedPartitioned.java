package com.syvirel.biz.pivot.cube.provider;

import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.fwk.IPair;

/**
 * Interface for IAggregatesProviders which support inter-partition aggregation.
 */
public interface IAdvancedPartitioned {

	/**
	 * Return the pair (Target Partition Id, Distant Partition Id) for performing a distant aggregation.
	 * 
	 * @param globalContributionHolder
	 * 
	 * @return (Target Partition Id, Distant Partition Id)
	 */
	IPair<Integer, Integer> getTargetPartitionId(IGlobalContributionHolder globalContributionHolder);

}
