package com.selsaren.multiversion.squash;

import com.selsaren.multiversion.IVersion;

import java.util.Set;

/**
 * A version of a chain of versions that can be squashed: what it takes from the versions before
 * it is merged into it, so those can be dropped.
 *
 * @param <V> the type of the versions of the chain
 */
public interface ISquashableVersion<V> extends IVersion {

	/**
	 * Merges into this version what it takes from the versions before it, down to the given one,
	 * and drops the versions between them.
	 *
	 * @param versionBefore the last version kept before this one, null when none is kept
	 * @param forcefullyDiscardedVersions versions dropped although still referenced, may be null
	 */
	void squash(V versionBefore, Set<V> forcefullyDiscardedVersions);

	/**
	 * {@link #squash(Object, Set)} for a version known only as a squashable version of the same
	 * chain.
	 *
	 * @param versionBefore the last version kept before this one, of the chain of this version
	 * @param forcefullyDiscardedVersions versions dropped although still referenced, may be null
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	default void squash(ISquashableVersion versionBefore, Set forcefullyDiscardedVersions) {
		// Raw, unchecked casts. A version of another chain passes here and fails only when the
		// typed squash uses it.
		squash((V) versionBefore, (Set<V>) forcefullyDiscardedVersions);
	}

}
