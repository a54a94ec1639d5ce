package com.selsaren.pivot.hierarchy;

/**
 * Gets {@link IMeasureHierarchyCollector collector} for tracking deltas for measure hierarchies.
 *
 */
public interface IMeasureHierarchyTransaction extends IHierarchyTransaction {

	/**
	 * Narrowed so measure transactions expose measure collectors for their deltas.
	 */
	@Override
	IMeasureHierarchyCollector getAddedDelta();

	/**
	 * Narrowed like the added delta, keeping both deltas as measure collectors.
	 */
	@Override
	IMeasureHierarchyCollector getRemovedDelta();

}
