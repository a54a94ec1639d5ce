package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AAsyncTransactionalMultiVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 *
 * Base class for Global Aggregate Provider, comprising helpers for MultiVersion
 *
 */
public abstract class AMultiVersionGlobalAggregateProvider<
				B extends AGlobalAggregateProviderBase,
				V extends AGlobalAggregateProviderVersion<V, B>
		>
		extends AAsyncTransactionalMultiVersion<B, IGlobalAggregateProviderTransaction, V>
		implements IMultiVersionGlobalAggregateProvider {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with concrete base
	 *
	 * @param base
	 */
	public AMultiVersionGlobalAggregateProvider(B base) {
		// Version and transaction setup are left to AAsyncTransactionalMultiVersion.
		super(base);
	}

	/**
	 * Constructor with concrete base and initial epochId
	 *
	 * @param base
	 * @param initialEpoch
	 */
	public AMultiVersionGlobalAggregateProvider(B base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/**
	 * Constructor with concrete base, version and transaction
	 *
	 * @param base
	 * @param version
	 * @param transaction
	 */
	protected AMultiVersionGlobalAggregateProvider(B base, V version, IGlobalAggregateProviderTransaction transaction) {
		// Builds the provider around an existing version and transaction.
		super(base, version, transaction);
	}

	/** Empty constructor, invalid state */
	protected AMultiVersionGlobalAggregateProvider() {
		// The base is null here, so the methods that delegate to base cannot be used on an
		// instance built this way.
		super(null, null, null);
	}

	/** {@inheritDoc} */
	@Override
	public void setContext(IActivePivotContext context) {
		// The context is stored on the shared base, so all versions see it.
		base.setContext(context);
	}

	/** {@inheritDoc} */
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return base.getHierarchicalMapping();
	}

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return base.getType();
	}

	/** {@inheritDoc} */
	@Override
	public IActivePivotContext getContext() {
		return base.getContext();
	}

	/**
	 * @return The latest epochId of the mostRecent version (available for read immediately)
	 */
	public long getLatestEpoch() {
		// Reads the epoch of the most recent version, which must not be null.
		return this.getMostRecentVersion().getEpochId();
	}
}
