package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator on member (only on the discriminators)
 *
 */

public class MemberComparator implements Comparator<IAxisMember>,Serializable {
	
	/** serialVersionUID */
	private static final long serialVersionUID = 2332594386254254720L;
	
	protected final List<? extends ILevel> levels;
	
	public MemberComparator(List<? extends ILevel> levels) {
		this.levels = levels;
	}
	
	@Override
	public int compare(IAxisMember o1, IAxisMember o2) {
		// Null members, and members at different depths, always throw.
		if(o1==null || o2==null || o1.getDepth()!=o2.getDepth()) {
			// Such a comparison should occur only within a list of element with the same depth
			throw new UnsupportedOperationException();
		}
		
		final int depth = o1.getDepth();
		if(depth > 0) {
			// Parents are compared first, so members sort by their ancestors, root down, before
			// their own discriminators.
			int result = compare(o1.getParent(),o2.getParent());
			if(result!=0)return result;
		}
		
		// The levels list is indexed by depth, so it must cover every depth that is compared.
		final Comparator<Object> comparator = levels.get(depth).getLevelInfo().getComparator();
		return comparator.compare(o1.getDiscriminator(), o2.getDiscriminator());
	}
	
}
