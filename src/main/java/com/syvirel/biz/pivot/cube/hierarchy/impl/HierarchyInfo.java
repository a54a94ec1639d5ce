package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.Properties;

/**
 * Default implementation of {@link IHierarchyInfo}: the name, ordinal (0 for the measure
 * hierarchy), display folder and visibility of a hierarchy, and the info of its dimension.
 */
public class HierarchyInfo extends OlapElement implements IHierarchyInfo {
	private static final long serialVersionUID = -6418106493931700183L;

	/** The ordinal of the hierarchy in its cube. */
	protected final int ordinal;

	/** The display folder. */
	protected final String folder;

	/** Whether the hierarchy is visible. */
	protected final boolean visible;

	/** The info of the dimension of the hierarchy. */
	protected final IDimensionInfo dimensionInfo;

	/**
	 * Builds the info of a hierarchy.
	 *
	 * @param name the name of the hierarchy
	 * @param properties its properties, may be null
	 * @param ordinal its ordinal in its cube
	 * @param folder its display folder, may be null
	 * @param visible whether it is visible
	 * @param dimensionInfo the info of its dimension
	 */
	public HierarchyInfo(String name, Properties properties, int ordinal, String folder, boolean visible, IDimensionInfo dimensionInfo) {
		// Java requires the super call first, so OlapElement stores the name before it is checked
		// here; a null or empty name still aborts construction with IllegalArgumentException.
		super(name, properties);
		if (null == name) {
			throw new IllegalArgumentException("The name of a hierarchy cannot be null");
		} else if (name.isEmpty()) {
			throw new IllegalArgumentException("The name of a hierarchy cannot be empty");
		}
		this.ordinal = ordinal;
		this.folder = folder;
		this.visible = visible;
		this.dimensionInfo = dimensionInfo;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return dimensionInfo;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Only name, ordinal and dimension info are hashed, a subset of what equals compares, so equal
	 * objects always hash alike. The name is never null after construction.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ordinal;
		result = prime * result + ((dimensionInfo == null) ? 0 : dimensionInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass is used rather than instanceof, so an instance of a subclass is never equal to
		// a plain HierarchyInfo and the check stays symmetric.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final HierarchyInfo other = (HierarchyInfo) obj;
		return ordinal == other.ordinal && visible == other.visible && java.util.Objects.equals(name, other.name)
				&& java.util.Objects.equals(folder, other.folder) && java.util.Objects.equals(dimensionInfo, other.dimensionInfo);
	}

	@Override
	public String toString() {
		// Only the name of the dimension is printed, not its whole info.
		return getClass().getSimpleName() + " [name=" + name + ", ordinal=" + ordinal + ", folder=" + folder
				+ ", visible=" + visible + ", dimension=" + (dimensionInfo == null ? null : dimensionInfo.getName()) + "]";
	}
}
