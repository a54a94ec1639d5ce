package com.syvirel.biz.pivot.cube.hierarchy;

/**
 * Defines what is necessary to edit information of an analysis hierarchy.
 * 
 * 
 *
 */
public interface IWritableAnalysisHierarchyInfo extends IAnalysisHierarchyInfo {

	/**
	 * Sets new information concerning introspection of the levels that belong to the hierarchy.
	 * 
	 * @param introspecs For each level index, whether introspection is used.
	 */
	void setUseIntrospection(boolean[] introspecs);

}
