package com.syvirel.biz.pivot.dto;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Path of a member: the names (or captions) of its ancestors from the top level down to the
 * member itself.
 */
@XmlType
public class Path implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -2237430364116398071L;

	/** The elements of the path */
	protected String[] path;

	/** Constructor for serialization */
	public Path() {
	}

	/**
	 * @param path the elements of the path
	 */
	public Path(String[] path) {
		// The array is kept without copying. Changing it afterwards changes the hash of a Path
		// already used as a map key.
		this.path = path;
	}

	@XmlElement(name = "element")
	public String[] getPath() {
		return path;
	}

	public void setPath(String[] path) {
		this.path = path;
	}

	@Override
	public int hashCode() {
		// Hash and equality follow the elements, not the array instance. Two paths with null
		// arrays are equal, and a null array hashes to 0.
		return Arrays.hashCode(path);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Path)) {
			return false;
		}
		return Arrays.equals(path, ((Path) obj).path);
	}

	@Override
	public String toString() {
		return Arrays.toString(path);
	}
}
