package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Description for a dimension
 * 
 */
public interface IAxisDimensionDescription extends IPropertiesDefinition, IClone<IAxisDimensionDescription> {

	/** get dimension name */
	String getName();

	/**
	 * Set the dimension name
	 * 
	 * @param name dimension name
	 */
	void setName(String name);

	/** Returns true if the dimension is visible */
	Boolean isVisible();

	/**
	 * Define if the dimension is visible
	 * 
	 * @param visible true if dimension is visible
	 */
	void setVisible(Boolean visible);

	/** @return the levels of the dimension */
	List<IAxisLevelDescription> getLevels();

	/** @param levels */
	void setLevels(List<IAxisLevelDescription> levels);

	/** @return hierarchies */
	List<IAxisHierarchyDescription> getHierarchies();

	/** @return the index of the default hierarchy in {@link #getHierarchies()} */
	int getDefaultHierarchyIndex();

	/** @param hierarchies */
	void setHierarchies(List<IAxisHierarchyDescription> hierarchies);

	/**
	 * Set the measureGroups under which the level will be displayed
	 * The expected representation is json-like: "{ Group1:[Measure1,Measure2], Group2:[]}"
	 * <p>Note that this dimension must be a MeasureDimension
	 * 
	 * @param measureGroups the list of measure groups
	 */
	void setMeasureGroups(String measureGroups);

	/** @return measure groups in json representation. See {@link #setMeasureGroups(String)} */
	String getMeasureGroups();

	/** @return clone */
	@Override
	IAxisDimensionDescription clone();

	/** @return dimension type */
	IDimension.DimensionType getDimensionType();

	/** @param dimensionType */
	void setDimensionType(IDimension.DimensionType dimensionType);
}
