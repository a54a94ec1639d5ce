package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Analysis {@link AxisHierarchyBase} implementation. It "inflates" into an {@link AnalysisAxisHierarchy}.
 * 
 */
public class AnalysisHierarchyBase extends AxisHierarchyBase {

	/** The parent {@link AMultiVersionAnalysisHierarchy} that generated this base. */
	protected AMultiVersionAnalysisHierarchy mvHierarchy;

	/**
	 * Constructor.
	 */
	public AnalysisHierarchyBase(IAnalysisHierarchyInfo hierarchyInfo) {
		// The base starts with no levels. setLevels() supplies them during init().
		super(hierarchyInfo, new ArrayList<>(0));
	}

	/**
	 * Sets the parent multi-version hierarchy.
	 */
	public void setMvHierarchy(AMultiVersionAnalysisHierarchy mvHierarchy) {
		this.mvHierarchy = mvHierarchy;
	}

	@Override
	public IAnalysisHierarchyInfo getHierarchyInfo() {
		return (IAnalysisHierarchyInfo) super.getHierarchyInfo();
	}

	/**
	 * Levels setter.
	 */
	public void setLevels(List<ILevel> levels) {
		// Level infos are initialized before the list is stored.
		initializeLevels(HierarchiesUtil.getLevelInfo(levels), false);
		this.levels = levels;
	}

	@Override
	public AnalysisAxisHierarchy asAxisHierarchy() {
		// Each inflated hierarchy gets cloned levels and this mvHierarchy reference.
		// setMvHierarchy() must have run before this is called.
		return new AnalysisAxisHierarchy(hierarchyInfo, HierarchiesUtil.cloneLevels(levels), mvHierarchy);
	}

}
