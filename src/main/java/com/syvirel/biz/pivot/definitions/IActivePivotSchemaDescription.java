/*
 * Describes a schema: the datastore selection it reads from, plus the lists of local and
 * distributed pivot instance descriptions built on it. Like the other descriptions, it can be
 * validated and cloned.
 */
package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * The lists use wildcard types, so the setters accept lists of any implementation subtype.
 */
public interface IActivePivotSchemaDescription extends IDescription, IClone<IActivePivotSchemaDescription> {

	/** @return the datastore selection */
	ISelectionDescription getDatastoreSelection();

	/** @param datastoreSelection */
	void setDatastoreSelection(ISelectionDescription datastoreSelection);

	/** @return list of pivots */
	List<? extends IActivePivotInstanceDescription> getActivePivotInstanceDescriptions();

	/** @param activePivots */
	void setActivePivotInstanceDescriptions(List<? extends IActivePivotInstanceDescription> activePivots);

	/** @return list of distributed pivots */
	List<? extends IDistributedActivePivotInstanceDescription> getDistributedActivePivotInstanceDescriptions();

	/** @param distributedActivePivotInstanceDescriptions */
	void setDistributedActivePivotInstanceDescriptions(List<? extends IDistributedActivePivotInstanceDescription> distributedActivePivotInstanceDescriptions);
}
