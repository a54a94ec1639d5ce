package com.syvirel.biz.pivot.dto;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of the result of an MDX query: its axes, its slicer axis, the default members
 * of the hierarchies that stand on no axis, its cells and the names of the cell properties
 * that each cell carries.
 */
@XmlRootElement(name = "cellSet")
@XmlType
public class CellSetDTO implements Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = -8427349566006127434L;

	protected List<AxisDTO> axes;
	protected AxisDTO slicerAxis;
	protected List<MemberDTO> defaultMembers;
	protected List<CellDTO> cells;
	protected List<String> cellProperties;

	/** Constructor for serialization */
	public CellSetDTO() {
	}

	public CellSetDTO(List<AxisDTO> axes, AxisDTO slicerAxis, List<MemberDTO> defaultMembers, List<CellDTO> cells, List<String> cellProperties) {
		this.axes = axes;
		this.slicerAxis = slicerAxis;
		this.defaultMembers = defaultMembers;
		this.cells = cells;
		this.cellProperties = cellProperties;
	}

	@XmlElementWrapper(name = "axes")
	@XmlElement(name = "axis")
	public List<AxisDTO> getAxes() {
		return axes;
	}

	public void setAxes(List<AxisDTO> axes) {
		this.axes = axes;
	}

	public AxisDTO getSlicerAxis() {
		return slicerAxis;
	}

	public void setSlicerAxis(AxisDTO slicerAxis) {
		this.slicerAxis = slicerAxis;
	}

	@XmlElementWrapper(name = "defaultMembers")
	@XmlElement(name = "member")
	public List<MemberDTO> getDefaultMembers() {
		return defaultMembers;
	}

	public void setDefaultMembers(List<MemberDTO> defaultMembers) {
		this.defaultMembers = defaultMembers;
	}

	@XmlElementWrapper(name = "cells")
	@XmlElement(name = "cell")
	public List<CellDTO> getCells() {
		return cells;
	}

	public void setCells(List<CellDTO> cells) {
		this.cells = cells;
	}

	@XmlElementWrapper(name = "cellProperties")
	@XmlElement(name = "property")
	public List<String> getCellProperties() {
		return cellProperties;
	}

	public void setCellProperties(List<String> cellProperties) {
		this.cellProperties = cellProperties;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order, axes, slicer, default members, cell properties, then cells, must match
		// readExternal exactly.
		out.writeObject(axes);
		out.writeObject(slicerAxis);
		out.writeObject(defaultMembers);
		out.writeObject(cellProperties);
		// Each cell is written inline through its own writeExternal rather than writeObject. A
		// size of -1 marks a null list and 0 an empty one, so the two stay distinct on read. A
		// null element throws NullPointerException.
		int size = cells == null ? -1 : cells.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			cells.get(i).writeExternal(out);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.axes = (List<AxisDTO>) in.readObject();
		this.slicerAxis = (AxisDTO) in.readObject();
		this.defaultMembers = (List<MemberDTO>) in.readObject();
		this.cellProperties = (List<String>) in.readObject();
		int size = in.readInt();
		// A negative size restores null. Any other size reads exactly that many cells, e.g. 3
		// gives three consecutive CellDTO records.
		if (size >= 0) {
			this.cells = new java.util.ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				// Each cell is built with the no-arg constructor and filled by its own
				// readExternal, mirroring how it was written.
				CellDTO cell = new CellDTO();
				cell.readExternal(in);
				this.cells.add(cell);
			}
		} else {
			this.cells = null;
		}
	}

	@Override
	public String toString() {
		// This prints every cell, so the text grows with the size of the result.
		return "CellSet axes=" + axes + ", slicer=" + slicerAxis + ", cells=" + cells;
	}
}
