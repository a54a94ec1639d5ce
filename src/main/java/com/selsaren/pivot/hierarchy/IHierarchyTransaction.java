package com.selsaren.pivot.hierarchy;

import com.selsaren.multiversion.ITransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * Interface for hierarchy implementations that can collect transaction deltas.
 *
 */
public interface IHierarchyTransaction extends ITransaction, IDeltaHierarchyContribution {

	/**
	 * Redeclared so subtypes can narrow the delta type while staying on this transaction contract.
	 */
	@Override
	IHierarchyCollector getAddedDelta();

	/**
	 * Redeclared for the same reason as the added delta; axis and measure transactions override
	 * both.
	 */
	@Override
	IHierarchyCollector getRemovedDelta();

	/**
	 * Gets a list of member paths that are added during current transaction.
	 *
	 * @return a list of added members.
	 */
	List<? extends IMember> getAddedMembers();

	/**
	 * Gets a list of member paths that are removed during current transaction.
	 *
	 * @return a list of removed members.
	 */
	List<? extends IMember> getRemovedMembers();

}
