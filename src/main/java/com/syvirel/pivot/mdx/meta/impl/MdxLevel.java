package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;

/**
 * A level of a hierarchy of the cube.
 */
public class MdxLevel implements IMdxLevel {

	protected final IMdxHierarchy hierarchy;

	protected final ILevelInfo levelInfo;

	protected final int ordinal;

	public MdxLevel(IMdxHierarchy hierarchy, ILevelInfo levelInfo, int ordinal) {
		this.hierarchy = hierarchy;
		this.levelInfo = levelInfo;
		this.ordinal = ordinal;
	}

	@Override
	public String getName() {
		return levelInfo.getName();
	}

	@Override
	public String getUniqueName() {
		return MdxUtil.levelUniqueName(this);
	}

	@Override
	public IMdxHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal to any IMdxLevel with the same level ordinal in a hierarchy of the same ordinal.
		// The level info and the hierarchy object itself are not compared.
		return obj instanceof IMdxLevel && ((IMdxLevel) obj).getOrdinal() == ordinal
				&& ((IMdxLevel) obj).getHierarchy().getOrdinal() == hierarchy.getOrdinal();
	}

	@Override
	public int hashCode() {
		// Built from the same two ordinals as equals, so equal levels hash alike.
		return hierarchy.getOrdinal() * 31 + ordinal;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

}
