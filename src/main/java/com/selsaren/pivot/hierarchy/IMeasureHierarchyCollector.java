package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

/**
 * Provides a way to collect measure contributions.
 *
 */
public interface IMeasureHierarchyCollector extends IHierarchyCollector, IMeasureHierarchy {}
