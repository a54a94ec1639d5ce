package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

/**
 * A level of a hierarchy.
 */
public interface IMdxLevel extends IMdxOlapElement {

	/** @return the hierarchy of the level */
	IMdxHierarchy getHierarchy();

	/** @return the ordinal of the level in its hierarchy */
	int getOrdinal();

	/** @return the description of the level */
	ILevelInfo getLevelInfo();

}
