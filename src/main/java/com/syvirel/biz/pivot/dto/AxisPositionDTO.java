package com.syvirel.biz.pivot.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of a position of an axis: one member for each hierarchy of the axis.
 */
@XmlType
public class AxisPositionDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -2969433140757447190L;

	protected List<AxisMemberDTO> members;

	/** Constructor for serialization */
	public AxisPositionDTO() {
	}

	public AxisPositionDTO(List<AxisMemberDTO> members) {
		this.members = members;
	}

	/**
	 * There is no wrapper, so each member is written as a repeated member element directly under
	 * the position.
	 */
	@XmlElement(name = "member")
	public List<AxisMemberDTO> getMembers() {
		return members;
	}

	public void setMembers(List<AxisMemberDTO> members) {
		this.members = members;
	}

	@Override
	public String toString() {
		// A null list prints as "null".
		return String.valueOf(members);
	}
}
