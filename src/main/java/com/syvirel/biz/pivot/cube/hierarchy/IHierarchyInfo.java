package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

/**
 * Shared metadata for a hierarchy, linking it back to its dimension.
 */
public interface IHierarchyInfo extends IOlapElement {

	int getOrdinal();

	IDimensionInfo getDimensionInfo();

	/**
	 * The folder this hierarchy is in.
	 */
    String getFolder();

	/**
	 * The hierarchy visibility.
	 */
	boolean isVisible();
}
