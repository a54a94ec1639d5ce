/*
 * Holds one immutable snapshot of a cube at an epoch: the dimension versions, the hierarchy
 * versions flattened from them, and the aggregate provider version. squash folds this version onto
 * the earlier kept one, marks the providers and hierarchies of forcefully discarded versions as
 * discarded, and has the shared CubeBase discard the epochs strictly between the two versions.
 */
package com.syvirel.biz.pivot.cube.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CubeVersion extends ABasedVersion<CubeVersion, CubeBase, CubeTransaction> implements ISquashableCubeVersion {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Dimensions. Immutable. */
	protected final List<IDimensionVersion<? extends IHierarchyVersion>> dimensions;

	/** Hierarchies. Immutable. */
	protected final List<? extends IHierarchyVersion> hierarchies;

	/** AggregateProvider. Immutable. */
	protected final ISquashableGlobalAggregateProviderVersion provider;

	/**
	 * Constructor;
	 *
	 * @param epoch The epoch of this version.
	 * @param base The cube base.
	 * @param dimensions Dimensions.
	 * @param provider Aggregate provider.
	 */
	public CubeVersion(
			IEpoch epoch,
			CubeBase base,
			List<IDimensionVersion<? extends IHierarchyVersion>> dimensions,
			ISquashableGlobalAggregateProviderVersion provider) {
		super(epoch, base);

		this.provider = provider;
		this.dimensions = dimensions;
		// Hierarchies are listed dimension by dimension, in the order of the dimensions list, with
		// each dimension contributing its hierarchies in the order it returns them.
		final List<IHierarchyVersion> hierarchies = new ArrayList<>();
		for (final IDimensionVersion<? extends IHierarchyVersion> dim : dimensions) {
			hierarchies.addAll(dim.getHierarchies());
		}

		this.hierarchies = hierarchies;
	}

	@Override
	public List<? extends IHierarchyVersion> getHierarchies() {
		return this.hierarchies;
	}

	@Override
	public List<IDimensionVersion<? extends IHierarchyVersion>> getDimensions() {
		return this.dimensions;
	}

	@Override
	public ISquashableGlobalAggregateProviderVersion getAggregateProvider() {
		return this.provider;
	}

	/**
	 * Discarded providers are marked before this provider squashes against the previous one. The
	 * discarded range runs from one past the previous version's epoch to one before this epoch, so
	 * a previous epoch of 5 and this epoch of 9 discard epochs 6 to 8.
	 */
	@Override
	public void squash(ISquashableCubeVersion versionBefore, Set<ISquashableCubeVersion> forcefullyDiscardedVersions) {
		// With no earlier version, the provider is squashed against null.
		final ISquashableAggregateProviderVersion providerBefore = versionBefore == null ? null : versionBefore.getAggregateProvider();
		for (final ISquashableCubeVersion cv : forcefullyDiscardedVersions) {
			cv.getAggregateProvider().markAsDiscarded();
		}

		this.provider.squash(providerBefore, null);

		// discard removed hierarchies
		for (final ISquashableCubeVersion discardedCV : forcefullyDiscardedVersions) {
			for (final IHierarchyVersion discardedHier : discardedCV.getHierarchies()) {
				// Only hierarchy versions that implement IDiscardableVersion can be marked; others
				// are left as they are.
				if (discardedHier instanceof IDiscardableVersion) {
					((IDiscardableVersion) discardedHier).markAsDiscarded();
				}
			}
		}

		// discard old versions
		this.base.discard(new IRangeUnion.Range(SquashUtil.getEpoch(versionBefore) + 1, this.getEpochId() - 1));
	}

}
