package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

/**
 * A hierarchy of a cube.
 */
public interface IMdxHierarchy extends IMdxOlapElement {

	/** @return the cube of the hierarchy */
	IMdxCube getCube();

	/** @return the dimension of the hierarchy */
	IMdxDimension getDimension();

	/** @return the ordinal of the hierarchy in the cube */
	int getOrdinal();

	/** @return the description of the hierarchy */
	IHierarchyInfo getHierarchyInfo();

	/** @return the hierarchy of the cube version */
	IHierarchy getActivePivotHierarchy();

	/** @return the number of levels */
	int getLevelCount();

	/** @return the level of that ordinal */
	IMdxLevel getLevel(int ordinal);

	/** @return the default member of the hierarchy, null if the hierarchy has no member */
	IMdxMember getDefaultMember();

	/** @return the name shown as default member when the hierarchy has no member */
	String getDefaultMemberNameWhenEmpty();

}
