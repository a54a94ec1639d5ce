package com.syvirel.biz.pivot.query.aggregates;

/**
 * <p>
 * Interface for an execution plan that prescribes which tasks should be executed by a
 * fork/join pool.
 * </p>
 * <p>
 * This is for advanced usage ONLY and should not be used otherwise
 * </p>
 * 
 *
 */
public interface IExecutionPlan {

	/**
	 * Returns the retrieval results which are siblings of the input retrieval result in the plan.
	 * Returns null if the retrieval is not planned.
	 * 
	 * @param retrieval
	 *            the input retrieval result
	 * @return the siblings of the input retrieval result
	 */
	IAggregatesRetrieval[] getSiblings(IAggregatesRetrieval retrieval);

	/**
	 * @return a string representing the partitioning of the plan
	 */
	String printPartitioning();
}
