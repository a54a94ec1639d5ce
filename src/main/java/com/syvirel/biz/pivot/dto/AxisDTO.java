package com.syvirel.biz.pivot.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of an axis of a cell set: its index (negative for the slicer axis), its
 * hierarchies, its positions and the member properties its members carry.
 */
@XmlType
public class AxisDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -5238806151216453232L;

	/**
	 * This is 0 after the no-arg constructor, which is also a real axis index. Set it explicitly;
	 * the slicer axis uses a negative index.
	 */
	protected int index;
	protected List<HierarchyDTO> hierarchies;
	protected List<AxisPositionDTO> positions;
	protected List<String> memberProperties;

	/** Constructor for serialization */
	public AxisDTO() {
	}

	/**
	 * The lists are stored as given, not copied.
	 */
	public AxisDTO(int index, List<HierarchyDTO> hierarchies, List<AxisPositionDTO> positions, List<String> memberProperties) {
		this.index = index;
		this.hierarchies = hierarchies;
		this.positions = positions;
		this.memberProperties = memberProperties;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@XmlElementWrapper(name = "hierarchies")
	@XmlElement(name = "hierarchy")
	public List<HierarchyDTO> getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(List<HierarchyDTO> hierarchies) {
		this.hierarchies = hierarchies;
	}

	@XmlElementWrapper(name = "positions")
	@XmlElement(name = "position")
	public List<AxisPositionDTO> getPositions() {
		return positions;
	}

	public void setPositions(List<AxisPositionDTO> positions) {
		this.positions = positions;
	}

	/**
	 * Each list is written inside a plural wrapper element with one child per item. A null list
	 * writes no wrapper, and an empty list writes an empty wrapper.
	 */
	@XmlElementWrapper(name = "memberProperties")
	@XmlElement(name = "property")
	public List<String> getMemberProperties() {
		return memberProperties;
	}

	public void setMemberProperties(List<String> memberProperties) {
		this.memberProperties = memberProperties;
	}

	@Override
	public String toString() {
		// A null position list counts as 0 positions here.
		return "Axis " + index + " " + hierarchies + " (" + (positions == null ? 0 : positions.size()) + " positions)";
	}
}
