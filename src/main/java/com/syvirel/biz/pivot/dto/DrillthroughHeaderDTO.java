package com.syvirel.biz.pivot.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of a drillthrough column header.
 */
@XmlType
public class DrillthroughHeaderDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 2486392064510985447L;

	protected String name;
	protected String caption;
	/**
	 * This is false after the no-arg constructor, so a header built that way is hidden until it is
	 * set.
	 */
	protected boolean visible;
	protected String type;

	/** Constructor for serialization */
	public DrillthroughHeaderDTO() {
	}

	public DrillthroughHeaderDTO(String name, String caption, boolean visible, String type) {
		this.name = name;
		this.caption = caption;
		this.visible = visible;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Only hidden headers get a suffix. A hidden header named a with caption A and type t
		// prints as "a(A, t, hidden)".
		return name + "(" + caption + ", " + type + (visible ? "" : ", hidden") + ")";
	}
}
