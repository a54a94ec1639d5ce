package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.List;

/**
 * Description of a catalog containing a list of ActivePivot IDs and its name. It can be updated in the
 * {@link IActivePivotManagerDescription} using update commands by using the same catalog name or added to the catalogs
 * list by using a different name for each catalog.
 */
public interface ICatalogDescription extends IClone<ICatalogDescription>, Serializable, IDescription {

	/** @return catalog name */
	String getId();

	/** @param id */
	void setId(String id);

	/** @return the list of IDs of the pivots inside the catalog */
	List<String> getActivePivotIds();

	/** @param pivotIdList The pivots IDs to set */
	void setActivePivotIds(List<String> pivotIdList);
}
