package com.syvirel.biz.pivot.cube.dimension;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.IMultiVersionOperations;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.List;

/**
 * 
 * Base interface for all other dimension, implemented multi version feature
 * see {@link IMultiVersion}
 * 
 * 
 * @param <H>
 *            Hierarchy type that manage the data (either
 *            IMultiVersionAxisHierarchy or IMultiVersionMeasureHierarchy)
 */
public interface IMultiVersionDimension<H extends IMultiVersionHierarchy> extends IMultiVersion, IMultiVersionOperations {

	/**
	 * @return dimension information.
	 */
	IDimensionInfo getDimensionInfo();

	/**
	 * 
	 * Get hierarchies of this dimension
	 * 
	 * @return hierarchies of this dimension
	 */
	List<H> getHierarchies();

	/**
	 * Gives default hierarchy (possibly null if not set)
	 * 
	 * @return default hierarchy
	 */
	H getDefaultHierarchy();
	
	
	
	
	//	 ////////////////////////////////////
	//   /// Specific multi version codes ///
    //   ////////////////////////////////////
	
	@Override
	IDimensionVersion<? extends IHierarchyVersion> getMostRecentVersion();
	
	/** {@inheritDoc} */
	@Override
	IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch);

	
	/**
	 * Discards the given range of versions
	 * @param range
	 */
	void discard(IRangeUnion.Range range);
	
}
