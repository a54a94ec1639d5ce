package com.selsaren.store;

import com.syvirel.fwk.filtering.ICondition;

/**
 * Class storing information about a select set of store fields.
 *
 */
public interface IFilteredFieldInformation extends IFieldInformation {

	/**
	 * Restrict field scope. This static filter is used for inner join fact filtering. Note that its
	 * presence implies that the dependent abstract store are shared.
	 *
	 * @return filtered store condition
	 */
	public ICondition getCondition();
}
