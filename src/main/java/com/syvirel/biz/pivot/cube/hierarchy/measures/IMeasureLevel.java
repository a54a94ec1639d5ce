package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.ILevel;

import java.util.List;

/**
 * Level of a profile hierarchy
 */
public interface IMeasureLevel extends ILevel {

	/**
	 * @return the measure members of this level
	 */
	List<? extends IMeasureMember> getMembers();

	/** {@inheritDoc} */
	@Override
	IMeasureLevel clone();
	
}
