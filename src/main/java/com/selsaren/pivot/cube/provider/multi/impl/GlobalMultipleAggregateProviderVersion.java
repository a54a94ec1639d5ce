/*
 * Snapshot of the composite provider at one epoch, holding that epoch's version of the underlying
 * provider and of every partial delegate, each checked to match the epoch when built. A retrieval
 * asks the base's selector for a partial provider and falls back to the underlying version when
 * none is chosen. Squash and discard are forwarded to every delegate version, while partitioning
 * and available locations come from the underlying one. The execution context is built once per
 * query and pre-creates a delegate context for each version.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GlobalMultipleAggregateProviderVersion
        extends
        AGlobalAggregateProviderVersion<GlobalMultipleAggregateProviderVersion, GlobalMultipleAggregateProviderBase> {

    /**
     * Version of the underlying provider at this epoch.
     */
    protected volatile ISquashableGlobalAggregateProviderVersion underlyingProvider;
    
    /**
     * Keys are the base's PartialAggregateProvider objects; values are each delegate's version at
     * this epoch.
     */
    protected ConcurrentMap<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> partialProviders;
    
    public GlobalMultipleAggregateProviderVersion(IEpoch aEpoch, GlobalMultipleAggregateProviderBase aBase) {
        super(aEpoch, aBase);

        // create the new objects
        ISquashableGlobalAggregateProviderVersion underlying = aBase.underlyingProvider.getMostRecentVersion();
        // Each delegate must already be at this epoch; otherwise construction fails, reporting
        // both epoch ids.
        if (aEpoch.getId() != underlying.getEpochId()) {
            throw new IllegalStateException("epoch=" + aEpoch + ", underlying epoch=" + underlying.getEpochId());
        }
        this.underlyingProvider = underlying;
        
        this.partialProviders = new ConcurrentHashMap<>();
        
        for (PartialAggregateProvider partialProvider : aBase.partialProviders) {
            ISquashableGlobalAggregateProviderVersion delegate = partialProvider.delegate.getMostRecentVersion();
            if (aEpoch.getId() != delegate.getEpochId()) {
                throw new IllegalStateException("epoch=" + aEpoch + ", delegate epoch=" + delegate.getEpochId());
            }
            this.partialProviders.put(partialProvider, delegate);
        }
    }

    public IGlobalAggregateProviderVersion getUnderlyingProvider() {
        return this.underlyingProvider;
    }
    
    /**
     * Builds a new map on every call, wrapping each delegate version in a
     * PartialAggregateProviderVersion.
     */
    public Map<PartialAggregateProvider, PartialAggregateProviderVersion> getPartialProvidersMap() {
        Map<PartialAggregateProvider, PartialAggregateProviderVersion> result = new HashMap<>(this.partialProviders.size());
        
        for (Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : this.partialProviders.entrySet()) {
            PartialAggregateProvider partial = entry.getKey();
            result.put(partial, new PartialAggregateProviderVersion(entry.getValue(), partial));
        }
        
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected IInternalAggregatesRetrievalResult doRetrieveAggregates(
            IScopedAggregatesRetrievalDescription retrieval,
            IAggregateProviderExecutionContext executionContext) {
        // The context must come from createExecutionContext of this class, since its underlying
        // and partial contexts are read below.
        final ExecutionContext execContext = (ExecutionContext) executionContext;
        
        // select the candidate storage (null if no partial provider is selected)
        PartialAggregateProvider bestStorage = (PartialAggregateProvider) this.base.partialProviderSelector.selectProvider(
                this.partialProviders.keySet(),
                retrieval.getLocation(),
                retrieval.getMeasures(),
                execContext.subCubeProperties);

        // query this storage
        if (null == bestStorage) {
            // fall back on the underlying aggregate provider
            return this.underlyingProvider.retrieveAggregates(retrieval, execContext.underlyingContext);
        } else {
            // The partial path gets the delegate version, this version's hierarchical mapping and
            // the context pre-created for that same provider.
            return bestStorage.retrieveAggregates(
                    this.partialProviders.get(bestStorage),
                    getHierarchicalMapping(),
                    execContext.partialContexts.get(bestStorage),
                    retrieval);
        }
    }

    @Override
    protected Set<ILocation> doGetAvailableLocations() {
        // Only the underlying provider's locations are reported.
        return this.underlyingProvider.getAvailableLocations();
    }

    @Override
    public void squash(
            ISquashableAggregateProviderVersion versionBefore,
            Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {

        // versionBefore may be null; each delegate is then squashed against null.
        final GlobalMultipleAggregateProviderVersion multiAggBefore = (GlobalMultipleAggregateProviderVersion) versionBefore;

        ISquashableGlobalAggregateProviderVersion underlyingProviderBefore = (multiAggBefore == null) ? null : multiAggBefore.underlyingProvider;
        this.underlyingProvider.squash((ISquashableVersion) underlyingProviderBefore, null);
        
        for (Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : this.partialProviders.entrySet()) {
            PartialAggregateProvider key = entry.getKey();
            // The previous version's entry for the same key; null when versionBefore is null or
            // lacks that key.
            ISquashableGlobalAggregateProviderVersion valueBefore = (multiAggBefore == null) ? null : multiAggBefore.partialProviders.get(key);
            ISquashableGlobalAggregateProviderVersion valueAfter = entry.getValue();
            
            valueAfter.squash((ISquashableVersion) valueBefore, null);
        }
        
        // Runs only after the underlying and every partial delegate have been squashed.
        updateAfterSquash(multiAggBefore, new ATransactionalVersion.Transition(this));
    }

    @Override
    public void markAsDiscarded() {
        // Discards the underlying version, then each partial delegate version.
        this.underlyingProvider.markAsDiscarded();
        for (Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : this.partialProviders.entrySet()) {
            entry.getValue().markAsDiscarded();
        }
    }

    @Override
    public IPartitioning getPartitioning() {
        return this.underlyingProvider.getPartitioning();
    }

    @Override
    public int getMaxPartitionId() {
        return this.underlyingProvider.getMaxPartitionId();
    }

    @Override
    public IAggregateProviderExecutionContext createExecutionContext() {
        final ISubCubeProperties subCubeProperties;
        // Sub-cube properties come from the underlying provider's context and are null when it has
        // none.
        if (this.underlyingProvider.getContext() != null) {
            subCubeProperties = this.underlyingProvider.getContext().get(ISubCubeProperties.class);
        } else {
            subCubeProperties = null;
        }
        
        return new ExecutionContext(subCubeProperties);
    }
    
    @Override
    public IPrimitiveRetrieval[] createRetrievals(
            CancellableCountedCompleter<?>[] parents,
            IExecutionPlan executionPlan,
            IScopeLocation location,
            IAggregateProviderExecutionContext executionContext) {
        // Always throws: this version serves queries through doRetrieveAggregates instead.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Per-query state: the underlying context plus one context per partial provider, keyed like
     * partialProviders so doRetrieveAggregates can look them up.
     */
    protected class ExecutionContext implements IAggregateProviderExecutionContext {
        protected final ISubCubeProperties subCubeProperties;
        protected final IAggregateProviderExecutionContext underlyingContext;
        protected final Map<PartialAggregateProvider, IAggregateProviderExecutionContext> partialContexts = new HashMap<>();

        public ExecutionContext(ISubCubeProperties subCubeProperties) {
            super();
            this.subCubeProperties = subCubeProperties;
            // Reads the enclosing version's fields, so the contexts match the delegate versions
            // held at this epoch.
            this.underlyingContext = underlyingProvider.createExecutionContext();
            for (Map.Entry<PartialAggregateProvider, ISquashableGlobalAggregateProviderVersion> entry : partialProviders.entrySet()) {
                partialContexts.put(entry.getKey(), entry.getValue().createExecutionContext());
            }
        }
    }
    
    /**
     * Returns a new list of the keys, so callers cannot change the map through it.
     */
    public List<? extends IPartialAggregateProvider> getPartialProviders() {
        return new ArrayList<>(this.partialProviders.keySet());
    }
}
