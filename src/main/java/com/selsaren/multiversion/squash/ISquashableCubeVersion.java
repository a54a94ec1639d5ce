package com.selsaren.multiversion.squash;

import com.syvirel.biz.pivot.cube.ICubeVersion;

/**
 * Basically an wrapper of a {@link com.syvirel.biz.pivot.cube.ICubeVersion} that can be squashed.
 */
public interface ISquashableCubeVersion extends ICubeVersion, ISquashableVersion<ISquashableCubeVersion> {
	/**
	 * Narrows the return type so a squashable cube version always hands back a squashable global
	 * provider version, letting callers squash it without casting.
	 */
	@Override
	ISquashableGlobalAggregateProviderVersion getAggregateProvider();

}
