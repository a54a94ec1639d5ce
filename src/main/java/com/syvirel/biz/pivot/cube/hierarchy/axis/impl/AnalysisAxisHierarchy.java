package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.List;

/**
 * The analysis hierarchy version at a particular epoch. This class delegates the member
 * contributions to the parent {@link AMultiVersionAnalysisHierarchy}.
 * 
 * @see AMultiVersionAnalysisHierarchy#contributeMember(AnalysisAxisHierarchy, Object[], long)
 */
public class AnalysisAxisHierarchy extends AxisHierarchy {
	
	private static final long serialVersionUID = -5903785123051000721L;
	
	
	/** Reference to the parent {@link AMultiVersionAnalysisHierarchy}. */
	protected final AMultiVersionAnalysisHierarchy mvHierarchy;

	/**
	 * Constructor.
	 */
	public AnalysisAxisHierarchy(IHierarchyInfo info, List<? extends ILevel> analysisLevels, AMultiVersionAnalysisHierarchy mvHierarchy) {
		super(info, null);
		// The parent is given no levels, so the root member and level list are built here from the
		// analysis levels.
		this.rootMember = createRootMember(HierarchiesUtil.getLevelInfo(analysisLevels));
		this.levels = analysisLevels;
		this.mvHierarchy = mvHierarchy;
	}

	@Override
	public void contributeMember(Object[] memberPath, long contributionCount) throws ContributionException {
		// Contributions go through the multi-version hierarchy so that it can intercept them. By
		// default it calls back into doContributeMember().
		mvHierarchy.contributeMember(this, memberPath, contributionCount);
	}

	/**
	 * Contribution force, that will directly call {@link AxisHierarchy#contributeMember(Object[], long)}
	 */
	public final void doContributeMember(Object[] memberPath, long contributionCount)
			throws ContributionException {
		// This calls the parent implementation directly. Calling contributeMember() here would
		// loop back into mvHierarchy.
		super.contributeMember(memberPath, contributionCount);
	}

}
