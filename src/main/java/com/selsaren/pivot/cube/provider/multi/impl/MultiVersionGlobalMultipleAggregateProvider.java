/*
 * Multi-version aggregate provider whose state lives in a shared base holding one underlying
 * provider and a list of partial providers, each wrapping its own delegate provider. Transactions
 * and versions are built from that base, and a new transaction starts at the epoch of the most
 * recent version. Compression and rebuild fan out over the underlying provider and every partial
 * delegate. Rebuild forks one child task per rebuildable delegate, and each task rewires the
 * existing version chain to that delegate's rebuilt versions. Monitoring lists the underlying
 * provider and the non-null partials as children and sums point counts over bitmap delegates.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionBitmapAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionPartitionedBitmapAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IMultipleAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderVersion;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link MultiVersionGlobalMultipleAggregateProvider} is made of an underlying provider
 * and of partial sub providers storing partial data.
 */
public class MultiVersionGlobalMultipleAggregateProvider
		extends AMultiVersionGlobalAggregateProvider<GlobalMultipleAggregateProviderBase, GlobalMultipleAggregateProviderVersion>
		implements IMultipleAggregateProvider, IRebuildable<APartitionedAggregateProviderVersion>{

	private static final long serialVersionUID = 1L;

	/**
	 * creates a new multiple aggregateprovider
	 * @param mapping the hierarchy mapping of the underlying datastore
	 * @param mvHierarchies the multi version hierarchies
	 * @param definition the definition of this aggregate provider
	 * @param measures the set of the associated measures
	 * @param datastoreSession a selection session on the underlying datastore
	 */
	public MultiVersionGlobalMultipleAggregateProvider(
			final IHierarchicalMapping mapping,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final IAggregateProviderDefinition definition,
			final Collection<String> measures,
			final IFilteredDatastoreSelectionSession datastoreSession) {
		
		super(new GlobalMultipleAggregateProviderBase(mapping, mvHierarchies, definition, datastoreSession));
	}
	
	@Override
	public void compress(boolean destroyOnly) {
		// The underlying provider is compressed first, then each partial delegate in list order,
		// all with the same destroyOnly flag.
		base.underlyingProvider.compress(destroyOnly);
		
		for(int i=0;i<base.partialProviders.size();i++){
			PartialAggregateProvider pap = base.partialProviders.get(i);
			pap.delegate.compress(destroyOnly);
		}
	}
	
	@Override
	public APartitionedAggregateProviderVersion rebuild(CancellableCountedCompleter<?> completer) {
		final GlobalMultipleAggregateProviderBase base = this.base;
		// The oldest version is read once, before any task is forked, so every forked task walks
		// the same chain starting from the same head.
		final GlobalMultipleAggregateProviderVersion oldestVersion = (GlobalMultipleAggregateProviderVersion) base.getOldestVersion();

		if (base.underlyingProvider instanceof IRebuildable) {
			final IRebuildable<ISquashableGlobalAggregateProviderVersion> rebuildable = (IRebuildable<ISquashableGlobalAggregateProviderVersion>) base.underlyingProvider;
			// The pending count is raised before forking so the parent completer cannot complete
			// until this child calls tryComplete in afterCompute.
			completer.addToPendingCount(1);

			final CancellableCountedCompleter<?> rebuildAction = new CancellableCountedCompleter<Void>(completer) {

				private static final long serialVersionUID = 1L;

				@Override
				protected void computeSafely() throws Throwable {
					final ISquashableGlobalAggregateProviderVersion newOldestV = rebuildable.rebuild(this);

					if (newOldestV != null) {
						ISquashableGlobalAggregateProviderVersion w = newOldestV;
						// The rebuilt chain must start at the same epoch as the oldest version;
						// the loop then advances both chains in step, so the n-th version of this
						// provider receives the n-th rebuilt version.
						MultiVersionBitmapAggregateProvider.checkSameEpoch(oldestVersion, w);

						GlobalMultipleAggregateProviderVersion v = oldestVersion;

						while (v != null) {
							// Substitute the underlying provider
							v.underlyingProvider = w;

							// Forward
							v = v.getNext();
							w = w.getNext();
						}
					}
				}

				@Override
				protected void afterCompute(Throwable t) {
					// afterCompute receives the failure, if any, in t; calling tryComplete here
					// releases the pending count added before the fork, whether or not
					// computeSafely succeeded.
					tryComplete();
				}
			};

			rebuildAction.fork();
		}

		// Each partial whose delegate is rebuildable gets its own pending count and task, so an
		// underlying provider plus two rebuildable partials adds three to the completer's count.
		for (PartialAggregateProvider partial : base.partialProviders) {
			if (partial.getDelegate() instanceof IRebuildable) {
				final IRebuildable<ISquashableGlobalAggregateProviderVersion> rebuildable = (IRebuildable<ISquashableGlobalAggregateProviderVersion>) partial.getDelegate();
				completer.addToPendingCount(1);

				final CancellableCountedCompleter<?> rebuildAction = new CancellableCountedCompleter<Void>(completer) {

					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() throws Throwable {
						final ISquashableGlobalAggregateProviderVersion newOldestV = rebuildable.rebuild(this);

						if (newOldestV != null) {
							ISquashableGlobalAggregateProviderVersion w = newOldestV;
							// The same epoch check applies here, so this partial's rebuilt chain
							// lines up version by version with this provider's chain.
							MultiVersionBitmapAggregateProvider.checkSameEpoch(oldestVersion, w);

							GlobalMultipleAggregateProviderVersion v = oldestVersion;

							while (v != null) {
								// Substitute the version of the partial provider
								v.partialProviders.put(partial, w);

								// Forward
								v = v.getNext();
								w = w.getNext();
							}
						}
					}

					@Override
					protected void afterCompute(Throwable t) {
						tryComplete();
					}
				};

				rebuildAction.fork();
			}
		}
		// The rebuilt state is written into the existing versions by the forked tasks rather than
		// returned, and it is only fully in place once the completer's pending count has drained.
		return null;
	}

	@Override
	public IPartialAggregateProvider registerPartialProvider(IPartialProviderDefinition partialProvider) {
		// Partial providers cannot be added through this method; every call throws.
		throw new UnsupportedOperationException(MessageUtil.formMessage("activepivot-core",
				"EXC_STORAGE_REGISTER_PARTIAL_PROVIDERS"));
	}

	@Override
	protected GlobalMultipleAggregateProviderTransaction createNewTransaction() {
		// The new transaction starts from the epoch of the most recent version.
		final IEpoch currentEpoch = getMostRecentVersion().getEpoch();

		// The transaction shares the same base as the versions, so it sees the same underlying and
		// partial providers.
		return new GlobalMultipleAggregateProviderTransaction((GlobalMultipleAggregateProviderBase) base, currentEpoch);
	}

	@Override
	public GlobalMultipleAggregateProviderTransaction getTransaction() {
		return (GlobalMultipleAggregateProviderTransaction) super.getTransaction();
	}

	@Override
	public GlobalMultipleAggregateProviderTransaction getOrCreateTransaction() {
		return (GlobalMultipleAggregateProviderTransaction) super.getOrCreateTransaction();
	}

	@Override
	protected GlobalMultipleAggregateProviderVersion createVersion(IEpoch epoch, IGlobalAggregateProviderTransaction transaction) {
		// Each version is built only from the epoch and the shared base.
		return new GlobalMultipleAggregateProviderVersion(epoch, (GlobalMultipleAggregateProviderBase) base);
	}

	public List<? extends IPartialAggregateProvider> getPartialProviders() {
		return base.partialProviders;
	}

	public GlobalMultipleAggregateProviderBase getBase() {
		return (GlobalMultipleAggregateProviderBase) base;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(
				new Property("Number of Points (cumulated on all BITMAPS)", "totalNbOfPoints"),
				new Property("PluginType", "Type"),
				new Property("Epoch of latest version", "LatestEpoch"));
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {

		// LinkedHashMap keeps insertion order, so the underlying provider is listed first and the
		// partials follow in list order.
		final Map<String, IMonitoredComponent> allChidren = new LinkedHashMap<String, IMonitoredComponent>();
		
		// Underlying provider
		allChidren.put("Underlying provider", base.underlyingProvider);
		
		// Partial providers
		final List<PartialAggregateProvider> partials = base.partialProviders;
		for (int i = 0; i < partials.size(); i++) {
			final PartialAggregateProvider partial = partials.get(i);
			if (partial != null) {
				// The name comes from the list index, zero-padded to three digits, so index 7
				// gives Partial-007; null entries are skipped but still use up an index, so names
				// can have gaps.
				final String name = String.format("Partial-%03d", i);
				allChidren.put(name, partial);
			}
		}
		
		return allChidren;
	}

	public long getTotalNbOfPoints(){
		// Global provider
		long nb = getNbOfPoints(base.underlyingProvider);
		
		// Partial providers
		final List<PartialAggregateProvider> partials = base.partialProviders;
		for (int i = 0; i < partials.size(); i++) {
			final PartialAggregateProvider partial = partials.get(i);
			if (partial != null) {
				nb += getNbOfPoints(partial.delegate);
			}
		}
		
		return nb;
	}
	
	protected static long getNbOfPoints(IMultiVersionGlobalAggregateProvider provider){
		// Any other provider type, including null, counts as zero points.
		if(provider instanceof MultiVersionPartitionedBitmapAggregateProvider){
			return ((MultiVersionPartitionedBitmapAggregateProvider) provider).getTotalNbOfPoints();
		}
		return 0;
	}
	
	@Override
	public Collection<String> getMeasures() {
		return null;
	}
}
