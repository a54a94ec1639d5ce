package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IHeadInfo;

import java.util.Map;

/**
 * Objects that are aware of their enclosing {@link IActivePivotVersion} implement this interface to
 * obtain a
 * reference to the ActivePivotVersion object and the heads informations.
 *
 */
public interface IActivePivotVersionAware {

	/** @return The enclosing ActivePivot. */
	IActivePivotVersion getActivePivotVersion();

	/** @return The names, type and combination parameters of all ITM heads of the pivot */
	Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

	/** Initialize the uplinks with the ITM heads associated to the ActivePivot. */
	void setHeads(String activePivotId, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads);
}
