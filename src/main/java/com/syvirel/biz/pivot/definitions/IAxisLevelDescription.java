package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.IClone;
import com.syvirel.fwk.IPropertyInfo;

import java.util.List;

/**
 * Description of a level of a hierarchy.
 * 
 */
public interface IAxisLevelDescription extends IClone<IAxisLevelDescription>, IDescription, IPropertiesDefinition {

	/** @return name */
	String getLevelName();

	/**
	 * @param name to set
	 */
	void setLevelName(String name);

	/** @return the name of the property holding the data for the level */
	String getPropertyName();

	/** @param propertyName to set */
	void setPropertyName(String propertyName);

	/** @return comparator */
	IComparatorDescription getComparator();

	/**
	 * @param comparator to set
	 */
	void setComparator(IComparatorDescription comparator);

	/** @return member properties */
	List<IPropertyInfo> getMemberProperties();

	/**
	 * @param memberProperties to set
	 */
	void setMemberProperties(List<IPropertyInfo> memberProperties);

	/** @return level type */
	ILevelInfo.LevelType getLevelType();

	/**
	 * Set the type of the level
	 * 
	 * @param type LevelType of this level
	 */
	void setLevelType(ILevelInfo.LevelType type);

	/** @return formatter for the level */
	String getFormatter();

	/**
	 * @param formatter for the level
	 */
	void setFormatter(String formatter);
}
