package com.syvirel.pivot.mdx.eval;

import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * A tuple: one member for each hierarchy of its dimensionality.
 */
public interface ITuple extends IHasDimensionality, Cloneable {

	/**
	 * @param index index of a hierarchy of the tuple
	 * @return the member of that hierarchy
	 */
	IMdxMember getMember(int index);

	/** @return a copy of the members */
	IMdxMember[] arrayCopy();

	/** @return a copy of this tuple */
	ITuple clone();

}
