package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * Aggregates cache settings; the selected measures are included or excluded depending on the
 * include mode.
 */
public interface IAggregatesCacheDescription extends IDescription, IClone<IAggregatesCacheDescription> {

	/** @return the size of the cache */
	Integer getSize();

	/**
	 * @param size the size of the cache
	 * 
	 */
	void setSize(Integer size);

	/**
	 * @return if selected measures are included or excluded from the cache
	 */
	Boolean isIncludeMode();

	/**
	 * @param includeMode if selected measures are included or excluded from the cache
	 */
	void setIncludeMode(Boolean includeMode);

	/**
	 * @return measures to include or exclude from the cache
	 */
	String[] getSelectedMeasures();

	/**
	 * @param selectedMeasures measures to include or exclude from the cache
	 */
	void setSelectedMeasures(String[] selectedMeasures);

	/** {@inheritDoc} */
	@Override
	IAggregatesCacheDescription clone();
}
