package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AAsyncTransactionalMultiVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * Base {@link IAggregateProvider}.
 * <p>
 * Implements {@link ITransactionalMultiVersion} with an {@link AggregateProviderBase provider base} corresponding to the fixed
 * part of the provider: constant fields.<br/>
 * {@link ITransactionalVersion Versions} and {@link ITransaction transactions} map to mutable parts of this provider.
 *
 * @param <B> {@link IAggregateProviderBase} implementation class
 * @param <V> {@link IAggregateProviderVersion} implementation class
 * @param <T> {@link IAggregateProviderTransaction} implementation class
 */
public abstract class AMultiVersionAggregateProvider<B extends AAggregateProviderBase, V extends AAggregateProviderVersion<V,B,T>, T extends IAggregateProviderTransaction>
		extends AAsyncTransactionalMultiVersion<B, T, V>
		implements IMultiVersionAggregateProvider {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with concrete base
	 *
	 * @param base
	 */
	protected AMultiVersionAggregateProvider(B base) {
		// The initial version and transaction are left to AAsyncTransactionalMultiVersion.
		super(base);
	}

	/**
	 * Constructor with concrete base and initial epoch
	 *
	 * @param base
	 * @param initialEpoch
	 */
	protected AMultiVersionAggregateProvider(B base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/**
	 * Builds the provider around an existing version and transaction.
	 */
	protected AMultiVersionAggregateProvider(B base, V version, T transaction) {
		super(base, version, transaction);
	}

	/** Empty constructor, invalid state */
	protected AMultiVersionAggregateProvider() {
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
	public IHierarchicalMapping getHierarchicalMapping() {
		return base.getHierarchicalMapping();
	}

	/** {@inheritDoc} */
	public String getType() {
		return base.getType();
	}

	/** {@inheritDoc} */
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
