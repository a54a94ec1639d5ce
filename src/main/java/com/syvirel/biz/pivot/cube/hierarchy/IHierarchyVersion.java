/*
 * Type that multi-version hierarchies return from commit and getMostRecentVersion, pairing
 * IHierarchy reads with IVersion.
 */
package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.multiversion.IVersion;

public interface IHierarchyVersion extends IHierarchy, IVersion {

}
