package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IPointList;
import com.syvirel.biz.pivot.contribution.IContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;

/**
 * Contribution holder that contains contribution points and their measures.
 */
public class ContributionHolder implements IContributionHolder {
	/** Contributions converted into points */
	protected final IPointList points;
	/** Contribution converted to measure aggregates */
	protected final IColumnarTable measures;
	/** Partition the contribution is attached to */
	protected final int partitionId;
	/** Cube mapping */
	protected final IHierarchicalMapping mapping;

	/**
	 * Constructor.
	 *
	 * @param partitionId
	 *            Partition the contribution is attached to
	 * @param points
	 *            Contributions converted into points
	 * @param measures
	 *            Contribution converted to measure aggregates
	 * @param mapping
	 *            Cube mapping
	 */
	public ContributionHolder(
			final int partitionId,
			final IPointList points,
			final IColumnarTable measures,
			final IHierarchicalMapping mapping) {
		this.partitionId = partitionId;
		this.points = points;
		this.measures = measures;
		this.mapping = mapping;
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	@Override
	public Object[][] getClassification(final int contributionId) {
		final IHierarchicalMapping mapping = this.mapping;
		// One slot per hierarchy except hierarchy 0, stored at index hierarchy - 1. For example, 3
		// hierarchies give 2 slots, and hierarchy 2 fills slot 1.
		final Object[][] classification = new Object[mapping.getHierarchyCount() - 1][];
		// Iterate the coordinates in reverse order.
		// This guarantees that we will write "all member" before children
		// members.
		for (int c = mapping.getStandardCoordinateCount() - 1; c >= 0; c--) {
			final int hierarchy = mapping.getHierarchyIndex(c);
			final int level = mapping.getLevelIndex(c);
			// A hierarchy's array is created the first time one of its coordinates is met. It is
			// sized to exclude trailing analysis levels.
			if (classification[hierarchy - 1] == null) {
                final int depth = countNonAnalysisLevels(hierarchy);
				classification[hierarchy - 1] = new Object[depth];
				if (mapping.hierarchyHasAll(hierarchy)) {
					classification[hierarchy - 1][0] = "AllMember";
				}
			}
			// Points hold dictionary keys; the key is decoded to its value before it is stored.
			classification[hierarchy - 1][level] = getCoordinate(contributionId, c);
		}
		return classification;
	}

	/**
	 * Count the number of levels that are non-analysis levels.
	 * @param hierarchy Hierarchy index
	 * @return Number of non-analysis levels in the input hierarchy.
	 */
	protected int countNonAnalysisLevels(int hierarchy) {
		// Trailing analysis levels are not counted.
		List<? extends ILevelInfo> levels = mapping.getLevels(hierarchy);
		int numLevels = levels.size();
		// Drops analysis levels from the end only and stops at the first non-analysis level. For
		// example, [A, B(analysis), C(analysis)] gives 1, and [A(analysis), B, C(analysis)] gives
		// 2.
		for (int i = numLevels - 1; i >= 0; i--) {
			ILevelInfo level = levels.get(i);
			if (level.getClassificationType().isAnalysis()) {
				numLevels--;
			} else {
				break;
			}
		}
		return numLevels;
	}

	public Object getClassification(final int contributionId, int hierarchyIndex, final int levelIndex) {
		final IHierarchicalMapping mapping = this.mapping;
		// Level 0 of a hierarchy with an all member returns the literal without reading the
		// points.
		if (mapping.hierarchyHasAll(hierarchyIndex) && levelIndex == 0) {
			return "AllMember";
		}
		final int coordinate = mapping.getCoordinate(hierarchyIndex, levelIndex);
		final IDictionary dic = mapping.getDictionaries()[coordinate];
		// The point stores a dictionary position, and the coordinate's dictionary maps it back to
		// the value.
		final int key = points.readCoordinate(contributionId, coordinate);
		return dic.read(key);
	}

	/**
	 * Return the object value of a coordinate.
	 *
	 * @param contributionId
	 *            Id of the contribution
	 * @param coordinateIndex
	 *            Index of the coordinate
	 * @return Object value of the input coordinate
	 */
	public Object getCoordinate(final int contributionId, final int coordinateIndex) {
		final IDictionary dic = mapping.getDictionaries()[coordinateIndex];
		final int key = points.readCoordinate(contributionId, coordinateIndex);
		return dic.read(key);
	}

	@Override
	public IColumnarTable getMeasureStore() {
		return measures;
	}

	@Override
	public int size() {
		return points.size();
	}

	@Override
	public IPointList getPoints() {
		return points;
	}

}
