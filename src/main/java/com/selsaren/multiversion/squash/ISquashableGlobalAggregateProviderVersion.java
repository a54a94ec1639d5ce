/*
 * Joins the squashable and global aggregate provider version contracts, narrowing getNext so
 * following the version chain keeps the global type.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;

public interface ISquashableGlobalAggregateProviderVersion
		extends ISquashableAggregateProviderVersion, IGlobalAggregateProviderVersion {
	/**
	 * @return The next {@link ISquashableGlobalAggregateProviderVersion}
	 */
	@Override
	ISquashableGlobalAggregateProviderVersion getNext();
}
