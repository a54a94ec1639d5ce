package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

/**
 * A dimension of a cube.
 */
public interface IMdxDimension extends IMdxOlapElement {

	/** @return the cube of the dimension */
	IMdxCube getCube();

	/** @return the ordinal of the dimension in its cube */
	int getOrdinal();

	/** @return the description of the dimension */
	IDimensionInfo getDimensionInfo();

	/** @return the number of hierarchies of the dimension */
	int getHierarchyCount();

	/** @return the hierarchy at that index in the dimension */
	IMdxHierarchy getHierarchy(int index);

	/**
	 * Appends the name of the dimension between brackets.
	 *
	 * @param sb where to append it
	 */
	void appendQuotedName(StringBuilder sb);

	/** @return the default hierarchy of the dimension */
	IMdxHierarchy getDefaultHierarchy();

}
