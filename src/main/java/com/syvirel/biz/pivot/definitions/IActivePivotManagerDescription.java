package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Description of a {@link IActivePivotManager} containing a list of pivot schemas, catalogs, etc.
 */
public interface IActivePivotManagerDescription extends IDescription, IClone<IActivePivotManagerDescription> {

	/**
	 * @return the name of this manager
	 */
	String getName();

	/**
	 * @param pivotIdList The schemas to set
	 */
	void setSchemas(List<? extends IActivePivotSchemaInstanceDescription> pivotIdList);

	/**
	 * @return the schemas
	 */
	List<? extends IActivePivotSchemaInstanceDescription> getSchemas();

	/** @param catalogs */
	void setCatalogs(List<? extends ICatalogDescription> catalogs);

	/** @return catalogs */
	List<? extends ICatalogDescription> getCatalogs();
}
