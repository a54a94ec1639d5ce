package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

/**
 * Multi Version Axis Hierarchy.
 * 
 * 
 */
public interface IMultiVersionAxisHierarchy extends IMultiVersionHierarchy, IAxisHierarchy {

	/** {@inheritDoc} */
	@Override
	IAxisHierarchyVersion commit(IEpoch epoch);

	/** {@inheritDoc} */
	@Override
	IAxisHierarchyVersion getMostRecentVersion();

	/** {@inheritDoc} */
	@Override
	IAxisHierarchyTransaction getTransaction();

	/**
	 * Returns the transaction associated with the current thread. If no transaction has been
	 * associated yet, it creates one for the commit version.
	 * 
	 * @return the transaction
	 */
	@Override
	IAxisHierarchyTransaction getOrCreateTransaction();

	/** {@inheritDoc} */
	@Override
	IAxisHierarchy getRange(long upperEndpoint, long lowerEndpoint);

}
