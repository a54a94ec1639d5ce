package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/**
 * Profile hierarchy version
 */
public interface IMeasureHierarchyVersion extends IHierarchyVersion, IMeasureHierarchy {

}
