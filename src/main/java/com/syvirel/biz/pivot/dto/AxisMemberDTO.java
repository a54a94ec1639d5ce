package com.syvirel.biz.pivot.dto;

import com.syvirel.biz.pivot.impl.jaxb.GenericMapAdapter;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Transfer form of a member standing on a position of an axis.
 */
@XmlSeeAlso(VectorDTO.class)
@XmlType
public class AxisMemberDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 6112489342815004362L;

	protected String caption;
	protected String levelName;
	protected Path path;
	protected int displayInfo;
	protected Map<String, Object> properties;

	/** Constructor for serialization */
	public AxisMemberDTO() {
	}

	public AxisMemberDTO(String caption, String levelName, Path path, int displayInfo) {
		// With this constructor the member has no properties: they stay null.
		this(caption, levelName, path, displayInfo, null);
	}

	public AxisMemberDTO(String caption, String levelName, Path path, int displayInfo, Map<String, Object> properties) {
		this.caption = caption;
		this.levelName = levelName;
		this.path = path;
		this.displayInfo = displayInfo;
		this.properties = properties;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public int getDisplayInfo() {
		return displayInfo;
	}

	public void setDisplayInfo(int displayInfo) {
		this.displayInfo = displayInfo;
	}

	@XmlJavaTypeAdapter(GenericMapAdapter.class)
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public int hashCode() {
		// The hash and equals cover all five fields, properties included. Changing any of them
		// after the member goes into a hash-based collection makes it unfindable there.
		return Objects.hash(caption, levelName, path, displayInfo, properties);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof is used rather than an exact class match, so a subclass instance can equal an
		// AxisMemberDTO.
		if (!(obj instanceof AxisMemberDTO)) {
			return false;
		}
		AxisMemberDTO other = (AxisMemberDTO) obj;
		return displayInfo == other.displayInfo
				&& Objects.equals(caption, other.caption)
				&& Objects.equals(levelName, other.levelName)
				&& Objects.equals(path, other.path)
				&& Objects.equals(properties, other.properties);
	}

	@Override
	public String toString() {
		// displayInfo and the properties are left out, so two unequal members can print alike.
		return "AxisMember " + path + " (" + caption + ", level=" + levelName + ")";
	}
}
