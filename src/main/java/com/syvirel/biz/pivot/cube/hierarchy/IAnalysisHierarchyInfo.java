package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * Information of a {@link IHierarchy}, based on a {@link IDatastore}.
 */
public interface IAnalysisHierarchyInfo extends IHierarchyInfo{
	
	/**
	 * Gets all members enabled option of the hierarchy.
	 * It defines if we want to use an hidden level which represent the hierarchy.
	 * 
	 * @return All members enabled option value.
	 */
	boolean isAllMembersEnabled();
	
	/**
	 * @param levelIndex index of the {@link ILevel}.
	 * @return <code>true</code> if the use of introspection is enable for the {@link ILevel}.
	 */
	boolean getUseInstropection(int levelIndex);
	
}
