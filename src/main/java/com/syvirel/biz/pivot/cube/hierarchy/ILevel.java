package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.fwk.IClone;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * Local view of a level for one hierarchy
 * 
 *
 */
public interface ILevel extends IOlapElement, IExtendedPluginValue, IClone<ILevel> {
	/**
	 * Hierarchy level of the value of the axis:
	 * "COLUMNS", "ROWS", "PAGES", "SLICER",
	 * or a number in (0 ... n-1) representing the index in axes for all custom axis
	 */
	public static final String AXIS = "Axis";

	/** Hierarchy level of a measure value */
	public static final String MEASURE = "Measure";

	/** Associated string name */
	public static final String BRANCH_LEVEL_NAME = "Branch";

	/** Hierarchy level of the epoch id ({@link LongEpoch}) a cube.*/
	public static final String EPOCH_LEVEL_NAME = "Epoch";
	
	/** Properties for level type **/
	public static final String LEVEL_TYPE_PROPERTIES = "LevelType";
	
	/** AllMember properties. **/
	public static final String ALLMEMBER = "AllMember" ;
	
	
	/**
	 * Gives the Level info
	 * 
	 * @return Level's info
	 */
	ILevelInfo getLevelInfo();

	/**
	 * Gives the Hierarchy info
	 * 
	 * @return Hierarchy's info
	 */
	IHierarchyInfo getHierarchyInfo();

	/**
	 * Level ordinal
	 * 
	 * @return levels ordinal
	 */
	int getOrdinal();
	
	/**
	 * Gets the underlying property.
	 * 
	 * @return property
	 */
	IProperty getProperty();

	/**
	 * Give the value of the discriminator. The user can use a DiscriminatorPath
	 * to get the parent value.
	 * 
	 * @param input Previous discriminant object in the path.
	 * @return The level value at given position.
	 * @throws QuartetException when type is unsupported
	 */
	Object getValue(Object input) throws QuartetException;
}
