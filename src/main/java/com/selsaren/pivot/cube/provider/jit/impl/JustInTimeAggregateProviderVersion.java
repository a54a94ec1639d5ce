package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IReadableDatastore;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Set;

/**
 * Version of a Just-In-Time aggregate provider.
 * <p>
 * The provider stores no aggregate: a version computes them when they are retrieved, with a
 * query on the version of the datastore that the pivot version was built from (the one of the
 * running query, or else the one of the same epoch), restricted to the partition of the provider.
 */
public class JustInTimeAggregateProviderVersion
		extends AAggregateProviderVersion<JustInTimeAggregateProviderVersion, JustInTimeAggregateProviderBase, JustInTimeAggregateProviderTransaction> {

	/** Set once the version is discarded: it can no longer be read */
	protected volatile boolean isDiscarded = false;

	/**
	 * Constructor.
	 *
	 * @param epoch the epoch of the version
	 * @param base the base of the provider
	 */
	public JustInTimeAggregateProviderVersion(IEpoch epoch, JustInTimeAggregateProviderBase base) {
		super(epoch, base);
	}

	/**
	 * @return the partition of the datastore the provider aggregates
	 */
	public int getPartitionId() {
		return base.getPartitionId();
	}

	/**
	 * Resolves the version of the datastore the aggregates are computed from: the one of the
	 * running query when there is one, else the version of the datastore at the epoch of this
	 * version, else the head of its branch.
	 *
	 * @return the datastore version
	 */
	public IDatastoreVersion getDatastoreVersion() {
		final IActivePivotContext context = getContext();
		if (context != null) {
			// When the running query's cache carries a datastore version, it is used as is, ahead
			// of the epoch lookup.
			final IQueryCache queryCache = context.get(IQueryCache.class);
			if (queryCache != null && queryCache.getDatastoreVersion() != null) {
				return queryCache.getDatastoreVersion();
			}
		}
		base.checkDatastore();
		final IReadableDatastore datastore = base.getDatastore().getDatastore();
		if (datastore == null) {
			throw new QuartetRuntimeException("No datastore set for Just-In-Time aggregate provider.");
		}
		final IEpoch epoch = getEpoch();
		// A null epoch or a null branch falls back to the master branch name.
		final String branch = epoch == null || epoch.getBranch() == null ? IEpoch.MASTER_BRANCH_NAME : epoch.getBranch();
		IDatastoreVersion version = null;
		if (epoch != null) {
			// The version is looked up by the epoch id of this pivot version. A null result falls
			// through to the branch head.
			version = datastore.getVersion(branch, epoch.getId());
		}
		if (version == null) {
			version = datastore.getHead(branch);
		}
		if (version == null) {
			// This is the last fallback, used when the branch has no head.
			version = datastore.getMostRecentVersion();
		}
		return version;
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext() {
		// The datastore version is resolved at each call, so two contexts may see different
		// versions.
		return base.createExecutionContext(getEpochId(), getDatastoreVersion(), hierarchies);
	}

	@Override
	protected IInternalAggregatesRetrievalResult doRetrieveAggregates(
			IScopedAggregatesRetrievalDescription retrieval,
			IAggregateProviderExecutionContext executionContext) {
		// Discarding is checked once at the start. A discard that happens during the query does
		// not stop it.
		checkNotDiscarded();
		// A context from the caller is reused. Otherwise a new one is made, resolving the
		// datastore version at this point.
		final IAggregateProviderExecutionContext context = executionContext != null ? executionContext : createExecutionContext();
		final AJustInTimeQuery query = base.createQuery(retrieval, context);
		return query.run(getPartitionId());
	}

	@Override
	protected Set<ILocation> doGetAvailableLocations() {
		checkNotDiscarded();
		return base.getAvailableLocations(getDatastoreVersion(), hierarchies);
	}

	@Override
	public void markAsDiscarded() {
		// The flag is volatile and is never cleared in this class, so once set, every later read
		// throws.
		this.isDiscarded = true;
	}

	/**
	 * @throws DiscardedEpochException when the version has been discarded
	 */
	protected void checkNotDiscarded() {
		if (isDiscarded) {
			throw new DiscardedEpochException("This version has been discarded: " + getEpochId());
		}
	}

	@Override
	public void squash(ISquashableAggregateProviderVersion versionBefore,
			Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		// Nothing is stored: squashing only links the version kept before to this one
		updateAfterSquash((JustInTimeAggregateProviderVersion) versionBefore, new Transition<>(this));
	}

	@Override
	public JustInTimeAggregateProviderVersion getNext() {
		final Transition<JustInTimeAggregateProviderVersion> transition = getTransition();
		// null is returned when no transition has been set on this version.
		return null == transition ? null : transition.getVersion();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [epoch=" + getEpochId() + ", partition=" + getPartitionId() + "]";
	}

}
