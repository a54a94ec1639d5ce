package com.syvirel.biz.pivot.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of a hierarchy: its dimension, its name and its ordinal in the cube.
 */
@XmlType
public class HierarchyDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 3140987745829741245L;

	protected String dimension;
	protected String name;
	protected int ordinal;

	/** Constructor for serialization */
	public HierarchyDTO() {
	}

	/**
	 * No equals or hashCode is defined, so two instances with equal fields are still distinct keys
	 * in a map.
	 */
	public HierarchyDTO(String dimension, String name, int ordinal) {
		this.dimension = dimension;
		this.name = name;
		this.ordinal = ordinal;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public String toString() {
		// The ordinal is left out, so hierarchies with the same dimension and name print alike.
		// Dimension Geo and name City print as [Geo].[City].
		return "[" + dimension + "].[" + name + "]";
	}
}
