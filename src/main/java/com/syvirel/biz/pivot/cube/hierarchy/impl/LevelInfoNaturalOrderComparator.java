package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Comparator;

/**
 * Comparator to sort instances of {@link ILevelInfo} in their "natural" order,
 * i.e. by sorting first on their hierarchy and then on their ordinal.
 *
 */
public class LevelInfoNaturalOrderComparator implements Comparator<ILevelInfo> {

	public static final LevelInfoNaturalOrderComparator INSTANCE = new LevelInfoNaturalOrderComparator();

	private LevelInfoNaturalOrderComparator() {
		super();
	}

	@Override
	public int compare(ILevelInfo o1, ILevelInfo o2) {
		// The hierarchy ordinal decides first, and the level ordinal only breaks ties. For
		// example, hierarchy 0 level 3 sorts before hierarchy 1 level 0.
		int hierDiff = o1.getHierarchyInfo().getOrdinal() - o2.getHierarchyInfo().getOrdinal();
		if (hierDiff != 0) {
			return hierDiff;
		}
		return o1.getOrdinal() - o2.getOrdinal();
	}
}
