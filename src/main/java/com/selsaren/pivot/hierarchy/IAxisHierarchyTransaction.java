package com.selsaren.pivot.hierarchy;

/**
 * Transaction for an axis hierarchy.
 *
 */
public interface IAxisHierarchyTransaction extends IHierarchyTransaction {

	/**
	 * Narrowed so axis transactions expose axis collectors for their deltas.
	 */
	@Override
	IAxisHierarchyCollector getAddedDelta();

	/**
	 * Narrowed like the added delta, so both sides of the transaction have the same type.
	 */
	@Override
	IAxisHierarchyCollector getRemovedDelta();

}
