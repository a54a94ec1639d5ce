/*
 * Keeps an MDX cell set result between calls: cube name, axes, slicer axis, cell properties,
 * select statement, default members, epoch, per-axis member children counts and a CellsFollower.
 * updateFromAnotherState takes every field except the epoch from another state and resets the
 * follower to match it. The nested iterator extends MdxCellSetAxesIterator so that, as each member
 * is visited, its children count is read from a three-level array indexed by axis, position and
 * member. The slicer's counts sit after all the regular axes.
 */
package com.syvirel.biz.pivot.webservices.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.IMdxInfo;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetAxesIterator;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.Collections;
import java.util.List;

public class CellSetState {

	protected final CellsFollower cellsFollower = new CellsFollower();

	protected String cubeName;
	protected List<IMdxCellSetAxis> axes;
	protected IMdxCellSetAxis slicerAxis;
	protected IMdxCellProperty[] cellProperties;
	protected ISelectStatement selectStatement;
	protected List<IMdxMember> defaultMembers;
	protected IEpoch epoch;
	/**
	 * Not set by the constructor, so these stay null until a setter or updateFromAnotherState
	 * supplies them.
	 */
	protected List<int[][]> axesMemberChildrenCount;
	protected int[][] slicerAxisMemberChildrenCount;


	public CellSetState(IEpoch epoch) {
		this.epoch = epoch;
		cubeName = null;
		// Defaults are empty lists and a zero-length array rather than null, so readers can
		// iterate them before any result is stored.
		axes = Collections.emptyList();
		slicerAxis = null;
		cellProperties = new IMdxCellProperty[0];
		selectStatement = null;
		defaultMembers = Collections.emptyList();
	}

	public CellsFollower getCellsFollower() {
		return cellsFollower;
	}

	/**
	 * Fields are copied by reference, because the getters return the stored objects. Afterwards
	 * both states share the same lists and arrays.
	 */
	public void updateFromAnotherState(final CellSetState other) {
		if(other == null) {
			throw new IllegalArgumentException("other should not be null");
		}
		CellSetState otherState = other;
		this.cubeName = other.getCubeName();
		this.axes = other.getAxes();
		this.slicerAxis = other.getSlicerAxis();
		this.cellProperties = other.getCellProperties();
		this.selectStatement = other.getSelectStatement();
		this.defaultMembers = other.getDefaultMembers();
		this.axesMemberChildrenCount = other.getAxesMemberChildrenCount();
		this.slicerAxisMemberChildrenCount = other.getSlicerAxisMemberChildrenCount();
		cellsFollower.resetTo(otherState.getCellsFollower());
	}

	public String getCubeName() {
		return cubeName;
	}

	public void setCubeName(String cubeName) {
		this.cubeName = cubeName;
	}

	public List<IMdxCellSetAxis> getAxes() {
		return axes;
	}

	public void setAxes(List<IMdxCellSetAxis> axes) {
		this.axes = axes;
	}

	public IMdxCellSetAxis getSlicerAxis() {
		return slicerAxis;
	}

	public void setSlicerAxis(IMdxCellSetAxis slicerAxis) {
		this.slicerAxis = slicerAxis;
	}

	public IMdxCellProperty[] getCellProperties() {
		return cellProperties;
	}

	public void setCellProperties(IMdxCellProperty[] cellProperties) {
		this.cellProperties = cellProperties;
	}

	public ISelectStatement getSelectStatement() {
		return selectStatement;
	}

	public void setSelectStatement(ISelectStatement selectStatement) {
		this.selectStatement = selectStatement;
	}

	public List<IMdxMember> getDefaultMembers() {
		return defaultMembers;
	}

	public void setDefaultMembers(List<IMdxMember> defaultMembers) {
		this.defaultMembers = defaultMembers;
	}

	public IEpoch getEpoch() {
		return epoch;
	}

	public void setEpoch(IEpoch epoch) {
		this.epoch = epoch;
	}

	public List<int[][]> getAxesMemberChildrenCount() {
		return axesMemberChildrenCount;
	}

	public void setAxesMemberChildrenCount(List<int[][]> axesMemberChildrenCount) {
		this.axesMemberChildrenCount = axesMemberChildrenCount;
	}

	public int[][] getSlicerAxisMemberChildrenCount() {
		return slicerAxisMemberChildrenCount;
	}

	public void setSlicerAxisMemberChildrenCount(int[][] slicerAxisMemberChildrenCount) {
		this.slicerAxisMemberChildrenCount = slicerAxisMemberChildrenCount;
	}


	/**
	 * Only the cells are dropped. Axes, statement and the other fields keep their values.
	 */
	public void clear() {
		cellsFollower.clear();
	}


	public static class CellSetStateAxesIterator extends MdxCellSetAxesIterator {

		protected int[][][] axesMemberChildrenCount;

		protected int currPositionChildrenCountIndex = -1;
		protected int currMemberChildrenCount = -1;


		public CellSetStateAxesIterator(IMdxInfo info, List<IMdxCellSetAxis> axes, IMdxCellSetAxis slicerAxis,
				List<int[][]> axesMemberChildrenCount, int[][] slicerAxisMemberChildrenCount) {
			super(info, axes, slicerAxis);

			if (axesMemberChildrenCount != null) {
				// One slot per axis, plus one when slicer counts exist. With two axes and a
				// slicer, the length is 3 and the slicer sits at index 2. When the axis counts are
				// null, the whole array stays null even if slicer counts were given.
				this.axesMemberChildrenCount = new int[axesMemberChildrenCount.size()
						+ (slicerAxisMemberChildrenCount != null ? 1 : 0)][][];
				int i = 0;
				for (int[][] axisDisplayInfos : axesMemberChildrenCount) {
					this.axesMemberChildrenCount[i] = axisDisplayInfos;
					++i;
				}
				if (slicerAxisMemberChildrenCount != null) {
					this.axesMemberChildrenCount[i] = slicerAxisMemberChildrenCount;
				}
			}
		}

		@Override
		public void nextAxis() {
			super.nextAxis();
			// Resets to -1 so the first nextPosition on the new axis brings the position counter
			// to 0.
			currPositionChildrenCountIndex = -1;
			currMemberChildrenCount = -1;
		}

		@Override
		public void nextPosition() {
			super.nextPosition();

			currPositionChildrenCountIndex++;
			currMemberChildrenCount = -1;
		}

		@Override
		public void nextMember() {
			super.nextMember();

			if (axesMemberChildrenCount != null) {
				// axisIndex and memberIndex come from the superclass. The position index is
				// counted here, once per nextPosition call since the last nextAxis.
				currMemberChildrenCount =
						axesMemberChildrenCount[axisIndex][currPositionChildrenCountIndex][memberIndex];
			}
		}

		protected int getCurrentMemberChildrenCount(IMdxMemberProperty property) {
			// Returns 0 when no counts were supplied or the stored value is Integer.MIN_VALUE.
			// Between nextPosition and the next nextMember, it returns -1.
			return axesMemberChildrenCount != null && currMemberChildrenCount != Integer.MIN_VALUE
					? currMemberChildrenCount : 0;
		}

	}

}
