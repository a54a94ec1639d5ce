package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.IIntersectable;

import java.io.Serializable;
import java.util.Map;

/**
 * Immutable structure containing a context snapshot.
 * 
 *
 */
public interface IContextSnapshot extends IContextValueStore, IIntersectable<IContextSnapshot>, Serializable {	
			
	/**
	 * Maps each context interface to its value, so a snapshot holds at most one value per
	 * interface; callers should not expect to change the snapshot through this map.
	 */
	public Map<Class<? extends IContextValue>, IContextValue> getContextValues();
	
	/**
	 * @param otherSnapshot
	 * @return the snapshot resulting from the intersection of both context snapshots.
	 */
	@Override
	IContextSnapshot intersect(IContextSnapshot otherSnapshot);
	
	/**
	 * @return whether this context snapshot is empty or not.
	 */
	boolean isEmpty();
}
