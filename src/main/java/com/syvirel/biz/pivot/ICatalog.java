package com.syvirel.biz.pivot;

import java.util.Set;

/**
 * Interface defining an ActivePivot catalog.
 *
 */
public interface ICatalog {

	/**
	 * The catalog ID.
	 * @return the ID
	 */
	String getId();

	/**
	 * Returns a set of Active Pivot IDs.
	 * @return the IDs
	 */
	Set<String> getActivePivots();

	/**
	 * Returns an active pivot based on a given ID.
	 * @param pivotId pivot ID
	 * @return corresponding active pivot
	 */
	public IMultiVersionActivePivot getActivePivot(String pivotId);
}
