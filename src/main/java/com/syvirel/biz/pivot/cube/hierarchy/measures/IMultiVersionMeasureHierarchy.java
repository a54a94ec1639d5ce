package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

/**
 * Multi Version Measure Hierarchy.
 * 
 * 
 */
public interface IMultiVersionMeasureHierarchy extends IMultiVersionHierarchy, IMeasureHierarchy {

	/** {@inheritDoc} */
	@Override
	IMeasureHierarchyVersion commit(IEpoch epoch);

	/** {@inheritDoc} */
	@Override
	IMeasureHierarchyVersion getMostRecentVersion();

	/** {@inheritDoc} */
	@Override
	IMeasureHierarchyTransaction getTransaction();

	/**
	 * Returns the transaction associated with the current thread. If no transaction has been
	 * associated yet, it creates one for the commit version.
	 * 
	 * @return the transaction
	 */
	@Override
	IMeasureHierarchyTransaction getOrCreateTransaction();

	/** {@inheritDoc} */
	@Override
	IMeasureHierarchy getRange(long upperEndpoint, long lowerEndpoint);

}
