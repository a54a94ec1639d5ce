package com.syvirel.biz.pivot.cube;

import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.List;

/**
 * A multi-version implementation of a Cube.
 * <p>
 * <u>Compression versions</u> (implements {@link ICompressibleMultiVersion}):<br>
 * Compression is done automatically through {@link #purge()} operation. The list of embedded hierarchies
 * and dimensions are compressed first then the latest delta of {@link ISquashableVersion squashables} is
 * squashed.
 * <p>
 * <u>Squashing versions</u> (implements {@link ICompressibleMultiVersion}):<br>
 * Versions are squashed starting with the latest delta of {@link ISquashableVersion squashables}
 * then the list of embedded hierarchies and dimensions are squashed.
 * @see IMultiVersion
 * 
 *
 */
public interface IMultiVersionCube extends ITransactionalMultiVersion, ICompressibleMultiVersion {

	/**
	 * Narrows the return type so the latest version can be squashed. The type comment says
	 * squashing starts with the latest delta of squashables.
	 */
	@Override
	ISquashableCubeVersion getMostRecentVersion();

	/**
	 * Committing against an epoch yields a cube version, which callers can read as a consistent
	 * snapshot.
	 */
	@Override
	ICubeVersion commit(IEpoch epoch);

	/**
	 * Narrows the return type to the cube transaction, whose feed holder may be null.
	 */
	@Override
	ICubeTransaction getOrCreateTransaction();

	/**
	 * Unlike getOrCreateTransaction, this does not promise to create a transaction, so callers
	 * should check the result before using it.
	 */
	@Override
	ICubeTransaction getTransaction();
	
	/**
	 * 
	 * @return The dimensions of the cube
	 */
	List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions();

	/**
	 * 
	 * @return All the hierarchies of the cube
	 */
	List<? extends IMultiVersionHierarchy> getHierarchies();

	/**
	 * @return The aggregate provider of this cube
	 */
	IMultiVersionGlobalAggregateProvider getAggregateProvider();

}
