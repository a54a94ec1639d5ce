package com.syvirel.biz.pivot.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of a member of a hierarchy (a default member, say): where it stands and its
 * name and caption paths.
 */
@XmlType
public class MemberDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -4626300826546331532L;

	protected String dimension;
	protected String hierarchy;
	protected String levelName;
	protected Path path;
	protected Path captionPath;
	protected int hierarchyOrdinal;

	/** Constructor for serialization */
	public MemberDTO() {
	}

	/**
	 * path and captionPath describe the same member, by names and by captions, top level first.
	 * hierarchyOrdinal is the ordinal of the member's hierarchy. All values are stored as given.
	 */
	public MemberDTO(String dimension, String hierarchy, String levelName, Path path, Path captionPath, int hierarchyOrdinal) {
		this.dimension = dimension;
		this.hierarchy = hierarchy;
		this.levelName = levelName;
		this.path = path;
		this.captionPath = captionPath;
		this.hierarchyOrdinal = hierarchyOrdinal;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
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

	public Path getCaptionPath() {
		return captionPath;
	}

	public void setCaptionPath(Path captionPath) {
		this.captionPath = captionPath;
	}

	public int getHierarchyOrdinal() {
		return hierarchyOrdinal;
	}

	public void setHierarchyOrdinal(int hierarchyOrdinal) {
		this.hierarchyOrdinal = hierarchyOrdinal;
	}

	@Override
	public String toString() {
		// Only names appear here: levelName, captionPath and the ordinal are left out. Dimension
		// Geo, hierarchy City and path [AllMember, Paris] print as [Geo].[City].[AllMember,
		// Paris].
		return "[" + dimension + "].[" + hierarchy + "]." + path;
	}
}
