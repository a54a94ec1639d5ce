package com.selsaren.pivot.hierarchy;

/**
 * Interface to collect deltas from hierarchies per version and per transaction.
 *
 */
public interface IDeltaHierarchyContribution {

	/**
	 * Gets the added delta store.
	 *
	 * @return the added delta.
	 */
	IHierarchyCollector getAddedDelta();

	/**
	 * Gets the removed delta store.
	 *
	 * @return the removed delta.
	 */
	IHierarchyCollector getRemovedDelta();
}
