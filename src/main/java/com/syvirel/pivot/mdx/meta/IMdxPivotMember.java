package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;

/**
 * A member of the cube: a member of an axis hierarchy or a measure.
 */
public interface IMdxPivotMember extends IMdxFixedMember {

	/** @return the member of the cube version */
	IMember getActivePivotMember();

}
