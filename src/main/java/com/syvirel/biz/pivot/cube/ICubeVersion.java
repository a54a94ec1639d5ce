package com.syvirel.biz.pivot.cube;

import com.selsaren.multiversion.IVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.List;

/**
 * Interface representing a snapshot of the Cube, meaning a version of the 
 * Cube where the data is consistent, as opposed to an update being in progress.
 * <p>
 * This interface is used typically to implement a multi-version Cube. 
 * That is to say a new version of the data is created after each update batch ("new contents" or "removal").
 * When the computation of the new version is completed,
 * the {@link IEpochManager} is updated so that the new version takes over the old one.
 * 
 *
 */
public interface ICubeVersion extends IVersion, ICube {

	/**
	 * Narrows the return type so callers of a version get versioned dimensions. Implementations
	 * must return dimensions that belong to this same snapshot.
	 */
	@Override
	List<IDimensionVersion<? extends IHierarchyVersion>> getDimensions();
	
	/**
	 * Narrows the return type to versioned hierarchies taken from the same snapshot.
	 */
	@Override
	List<? extends IHierarchyVersion> getHierarchies();
	
	/**
	 * Narrows the return type to the provider version that matches this snapshot.
	 */
	@Override
	IGlobalAggregateProviderVersion getAggregateProvider();

}
