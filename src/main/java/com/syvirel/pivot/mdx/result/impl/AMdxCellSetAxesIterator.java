package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Iterates over the axes of a cell set (the slicer last), their positions and the members of
 * each position, and gives the properties chosen by
 * {@link #filterProperties(IMdxAxesIterator.IPropertyFilter)} for the current member.
 *
 * @param <P> the type of the member properties given
 * @param <X> the type of the chosen properties kept by the subclass
 */
public abstract class AMdxCellSetAxesIterator<P, X> implements IMdxAxesIterator<P> {

	/** DISPLAY_INFO flag: the member is drilled down (its first child follows it). */
	public static final int DISPLAY_INFO_DRILLED_DOWN = 0x10000;

	/** DISPLAY_INFO flag: the member has the same parent as the member before it. */
	public static final int DISPLAY_INFO_SAME_PARENT_AS_PREVIOUS = 0x20000;

	/** The axes, the slicer last. */
	protected final List<IMdxCellSetAxis> axes;

	/** Number of axes, the slicer excluded. */
	protected final int axesCount;

	/** Index of the current axis in {@link #axes} (the slicer has the index {@link #axesCount}). */
	protected int axisIndex = -1;

	/** Index of the current position on the current axis. */
	protected int positionIndex = -1;

	/** Index of the current member in the current position. */
	protected int memberIndex = -1;

	/** The properties chosen for the current axis. */
	protected final List<X> filteredProperties = new ArrayList<>();

	/**
	 * @param cellSet the cell set
	 */
	public AMdxCellSetAxesIterator(MdxCellSet cellSet) {
		this(cellSet.getAxes(), cellSet.getSlicerAxis());
	}

	/**
	 * @param axes the axes
	 * @param slicerAxis the slicer, null if none
	 */
	public AMdxCellSetAxesIterator(List<IMdxCellSetAxis> axes, IMdxCellSetAxis slicerAxis) {
		this.axesCount = axes == null ? 0 : axes.size();
		// The slicer is stored after the other axes, so its index in this list is axesCount. The
		// capacity leaves room for it.
		this.axes = new ArrayList<>(axesCount + 1);
		if (axes != null) {
			this.axes.addAll(axes);
		}
		if (slicerAxis != null) {
			this.axes.add(slicerAxis);
		}
	}

	/** @return the property as given by {@link #getFilteredMemberProperties()} */
	protected abstract P convertMemberProperty(X p);

	/** @return true if the chosen property applies to the current member */
	protected abstract boolean coverCurrentMember(X p);

	/** @return the value of the chosen property for the current member */
	protected abstract Object getPropertyValue(X p);

	/** @return the current axis */
	protected IMdxCellSetAxis getCurrentAxis() {
		return axes.get(axisIndex);
	}

	/** @return the tuple of the current position */
	protected ITuple getCurrentTuple() {
		return getCurrentAxis().getTuple(positionIndex);
	}

	/** @return the current member */
	protected IMdxMember getCurrentMember() {
		return getCurrentTuple().getMember(memberIndex);
	}

	@Override
	public boolean hasNextAxis() {
		// The slicer is in the list, so it is visited last, after Axis0 to Axis(axesCount - 1).
		return axisIndex + 1 < axes.size();
	}

	@Override
	public void nextAxis() {
		axisIndex++;
		positionIndex = -1;
		memberIndex = -1;
		// The chosen properties belong to one axis only, so filterProperties must be called again
		// after every nextAxis, or no properties are given.
		filteredProperties.clear();
	}

	@Override
	public int getAxisIndex() {
		// The slicer is stored at axesCount but is reported as -1.
		return axisIndex < axesCount ? axisIndex : -1;
	}

	@Override
	public String getAxisName() {
		return axisIndex < axesCount ? "Axis" + axisIndex : "SlicerAxis";
	}

	@Override
	public boolean hasNextPosition() {
		return positionIndex + 1 < getCurrentAxis().getTupleCount();
	}

	@Override
	public void nextPosition() {
		positionIndex++;
		memberIndex = -1;
	}

	@Override
	public boolean hasNextMember() {
		return memberIndex + 1 < getCurrentTuple().getHierarchyCount();
	}

	@Override
	public void nextMember() {
		memberIndex++;
	}

	@Override
	public Map<P, Object> getFilteredMemberProperties() {
		// Keeps the order in which the properties were chosen. Properties that convert to equal
		// keys collapse into one entry, holding the last value and the first position.
		final Map<P, Object> values = new LinkedHashMap<>();
		for (X p : filteredProperties) {
			if (coverCurrentMember(p)) {
				values.put(convertMemberProperty(p), getPropertyValue(p));
			}
		}
		return values;
	}

	/**
	 * @return true if the property belongs to every level, or to the level of the current member
	 */
	protected boolean _coverCurrentMember(IMdxMemberProperty p) {
		if (p.getLevel() == null) {
			return true;
		}
		final IMdxMember m = getCurrentMember();
		// Compares by hierarchy and level ordinals, so a property of another hierarchy's level of
		// the same depth does not match.
		return p.getLevel().getHierarchy().getOrdinal() == m.getHierarchy().getOrdinal()
				&& p.getLevel().getOrdinal() == m.getLevel().getOrdinal();
	}

	/**
	 * @return the value of the property for the current member (CHILDREN_CARDINALITY and
	 *         DISPLAY_INFO also use the neighbour positions)
	 */
	protected Object _getPropertyValue(IMdxMemberProperty p) {
		final String name = p.getName();
		if ("CHILDREN_CARDINALITY".equalsIgnoreCase(name)) {
			return getCurrentMemberChildrenCount(p);
		}
		if ("DISPLAY_INFO".equalsIgnoreCase(name)) {
			return getCurrentDisplayInfo(p);
		}
		return p.getValue(getCurrentMember());
	}

	/** @return the number of children of the current member */
	protected int getCurrentMemberChildrenCount(IMdxMemberProperty property) {
		final Object v = MdxMemberProperties.getProperty("CHILDREN_CARDINALITY").getValue(getCurrentMember());
		// A null or non-Integer value counts as 0 children.
		return v instanceof Integer ? (Integer) v : 0;
	}

	/**
	 * @return the DISPLAY_INFO of the current member: its children count (at most 0xFFFF), whether
	 *         a child of it follows it on the axis, whether it has the same parent as the member
	 *         before it
	 */
	protected int getCurrentDisplayInfo(IMdxMemberProperty property) {
		// Capped so the count stays in the low 16 bits, below the flags 0x10000 and 0x20000. For
		// example, 70000 children gives 0xFFFF.
		int info = Math.min(getCurrentMemberChildrenCount(property), 0xFFFF);
		final IMdxCellSetAxis axis = getCurrentAxis();
		final IMdxMember m = getCurrentMember();
		if (positionIndex + 1 < axis.getTupleCount()) {
			final IMdxMember next = axis.getTuple(positionIndex + 1).getMember(memberIndex);
			// Compares with the member at the same index in the next position. Only fixed members
			// can be flagged as drilled down.
			if (m instanceof IMdxFixedMember && m.equals(next.getParent())) {
				info |= DISPLAY_INFO_DRILLED_DOWN;
			}
		}
		if (positionIndex > 0) {
			final IMdxMember previous = axis.getTuple(positionIndex - 1).getMember(memberIndex);
			final IMdxMember p = m.getParent();
			// With no parent, the previous member counts as a sibling only if it also has no
			// parent and has the same depth.
			if (p != null ? p.equals(previous.getParent()) : previous.getParent() == null && previous.getDepth() == m.getDepth()) {
				info |= DISPLAY_INFO_SAME_PARENT_AS_PREVIOUS;
			}
		}
		return info;
	}

}
