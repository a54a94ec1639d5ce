package com.syvirel.pivot.mdx.meta;

/**
 * Something that spans an ordered list of hierarchies: a tuple, a set, an axis.
 */
public interface IHasDimensionality {

	/** @return the number of hierarchies */
	int getHierarchyCount();

	/**
	 * @param index index in the list
	 * @return the hierarchy at that index
	 */
	IMdxHierarchy getHierarchy(int index);

}
