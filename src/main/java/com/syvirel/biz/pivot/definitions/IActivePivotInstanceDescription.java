package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Description of an ActivePivot, containing a description of the cube definition and a list of {@link IDataClusterDefinition}.
 */
public interface IActivePivotInstanceDescription extends IClone<IActivePivotInstanceDescription>, IDescription {

	/** @return Id of the ActivePivot */
	String getId();

	/** @param id */
	void setId(String id);

	/** @return Filter */
	IFilterDescription getFilterDescription();

	/** @param filterDescription */
	void setFilterDescription(IFilterDescription filterDescription);

	/** @return Description for an ActivePivot */
	IActivePivotDescription getActivePivotDescription();

	/** @param activePivotDescription */
	void setActivePivotDescription(IActivePivotDescription activePivotDescription);

	/** @return List of cluster definitions */
	List<IDataClusterDefinition> getClusterDefinitions();

	/** @param clusterDefinitions */
	void setClusterDefinitions(List<IDataClusterDefinition> clusterDefinitions);
}
