package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of the cube.
 */
public class MdxDimension implements IMdxDimension {

	protected final IMdxCube cube;

	protected final IDimension<?> dimension;

	/**
	 * The index of the dimension in the version's dimension list.
	 */
	protected final int ordinal;

	protected final List<IMdxHierarchy> hierarchies = new ArrayList<>();

	protected IMdxHierarchy defaultHierarchy;

	public MdxDimension(IMdxCube cube, IDimension<?> dimension, int ordinal) {
		this.cube = cube;
		this.dimension = dimension;
		this.ordinal = ordinal;
	}

	/** Adds a hierarchy, in the order of the dimension. */
	void addHierarchy(IMdxHierarchy hierarchy, boolean isDefault) {
		// Hierarchies keep the dimension's order, so lookupHierarchy returns the first one of a
		// given name.
		hierarchies.add(hierarchy);
		// The flagged hierarchy becomes the default, and a later flagged one replaces it. With
		// none flagged, the first one added stays the default.
		if (isDefault || defaultHierarchy == null) {
			if (isDefault || hierarchies.size() == 1) {
				defaultHierarchy = hierarchy;
			}
		}
	}

	@Override
	public String getName() {
		return dimension.getName();
	}

	@Override
	public String getUniqueName() {
		return MdxUtil.dimensionUniqueName(this);
	}

	@Override
	public IMdxCube getCube() {
		return cube;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return dimension.getDimensionInfo();
	}

	@Override
	public int getHierarchyCount() {
		return hierarchies.size();
	}

	@Override
	public IMdxHierarchy getHierarchy(int index) {
		return hierarchies.get(index);
	}

	@Override
	public void appendQuotedName(StringBuilder sb) {
		MdxUtil.quoteAndAppend(getName(), sb);
	}

	@Override
	public IMdxHierarchy getDefaultHierarchy() {
		return defaultHierarchy;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

}
