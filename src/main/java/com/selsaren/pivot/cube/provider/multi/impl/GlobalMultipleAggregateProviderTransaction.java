/*
 * Coordinates one transaction over a composite provider made of one underlying aggregate provider
 * and several partial providers. The constructor opens a delegate transaction on each of them.
 * Prepare-commit and rollback fan out to every delegate through ATransactionAction, and the commit
 * methods do nothing because the epoch is already committed during prepare. Add and removal
 * collectors wrap the matching delegate collectors. expandLocationsAsync forks one
 * ExpandLocationTask per location; each task routes its location to a selected partial provider or
 * to the underlying one, then merges the rebased results into the shared result under a lock.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateCollector;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

public class GlobalMultipleAggregateProviderTransaction
        extends
        AGlobalAggregateProviderTransaction<GlobalMultipleAggregateProviderBase, IGlobalAggregateCollector>
        implements
        IGlobalAggregateProviderTransaction {

    protected final IEpoch initialEpoch;

    /**
     * Filled once in the constructor with one entry per partial provider. ExpandLocationTask reads
     * this map on other transaction instances by key, so the keys must be the same
     * PartialAggregateProvider objects held in base.partialProviders.
     */
    protected final Map<PartialAggregateProvider, IGlobalAggregateProviderTransaction> partialTransactions;
    
    /**
     * Transaction used for expansion when no partial provider is selected for a location.
     */
    protected final IGlobalAggregateProviderTransaction underlyingTransaction;

    /**
     * Delegate transactions are opened eagerly here, so every partial provider has an entry in
     * partialTransactions before any expansion or commit.
     */
    public GlobalMultipleAggregateProviderTransaction(GlobalMultipleAggregateProviderBase base, IEpoch initialEpoch) {
        super(base);
        this.initialEpoch = initialEpoch;
        this.underlyingTransaction = base.underlyingProvider.getTransaction();
        this.partialTransactions = new HashMap<>(base.partialProviders.size());
        for (PartialAggregateProvider partialProvider : base.partialProviders) {
            this.partialTransactions.put(partialProvider, partialProvider.getDelegate().getTransaction());
        }
    }

    @Override
    public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
        // The superclass prepare runs first; then the new epoch is committed on the underlying
        // provider and on every partial delegate, which is why asyncCommit and commit are empty.
        super.asyncPrepareCommit(sync, epoch);

        try {
            // upgrade version
            ATransactionAction commitAction = new ATransactionAction(epoch) {
                @Override
                protected void doExecute(
                        com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider component,
                        IEpoch epoch) {
                    component.commit(epoch);
                }
            };
            // RuntimeExceptions pass through unchanged, while checked exceptions from doExecute
            // are wrapped with a message naming this transaction.
            commitAction.execute();
        } catch (RuntimeException re) {
            throw re;
        } catch (Throwable ex) {
            throw new QuartetRuntimeException("Commit exception on " + this, ex);
        }
    }

    /**
     * Nothing is left to do here: the delegates already moved to the epoch in asyncPrepareCommit.
     */
    public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
        // NOP
    }

    /**
     * Same reason as asyncCommit: delegate commits happen during prepare.
     */
    public void commit(IEpoch epoch) {
        // NOP
    }

    @Override
    public void rollback() {
        try {
            // The epoch is null because rollback needs none. Every exception, runtime ones
            // included, is wrapped in QuartetRuntimeException here.
            ATransactionAction rollbackAction = new ATransactionAction(null) {
                @Override
                protected void doExecute(
                        com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider component,
                        IEpoch epoch) {
                    component.rollback();
                }
            };
            rollbackAction.execute();
        } catch (Exception ex) {
            throw new QuartetRuntimeException(ex);
        }
    }

    @Override
    protected GlobalMultipleAggregateCollector createContributionCollector() {
        // Uses getOrCreateTransaction on the underlying provider, so a delegate transaction is
        // created if none exists yet.
        IGlobalAggregateCollector underlying = getBase().underlyingProvider.getOrCreateTransaction().getAddsCollector();
        List<IPartialAggregateCollector> partials = new ArrayList<>();
        
        // One PartialAggregateCollector per partial provider, in base order, each carrying that
        // provider's partialCoordinates alongside its delegate's adds collector.
        for (PartialAggregateProvider partialProvider : this.base.partialProviders) {
            partials.add(new PartialAggregateCollector(partialProvider, partialProvider.delegate.getOrCreateTransaction().getAddsCollector(), partialProvider.partialCoordinates));
        }
        return new GlobalMultipleAggregateCollector(this.base, underlying, partials);
    }

    @Override
    protected GlobalMultipleAggregateCollector createRemovalCollector() {
        // Mirrors createContributionCollector but takes the removals collector of each delegate
        // transaction.
        IGlobalAggregateCollector underlying = getBase().underlyingProvider.getOrCreateTransaction().getRemovalsCollector();
        List<IPartialAggregateCollector> partials = new ArrayList<>();
        for (PartialAggregateProvider partialProvider : this.base.partialProviders) {
            partials.add(new PartialAggregateCollector(partialProvider, partialProvider.delegate.getOrCreateTransaction().getRemovalsCollector(), partialProvider.partialCoordinates));
        }
        return new GlobalMultipleAggregateCollector(this.base, underlying, partials);
    }

    /**
     * Applies doExecute to a fixed list of components: index 0 is the underlying provider,
     * followed by each partial delegate in base order. getSize is therefore one plus the number of
     * partial providers, and execute(from, to) runs one contiguous slice.
     */
    protected abstract class ATransactionAction extends BoundedAction {
        protected final IEpoch epoch;

        protected final List<IMultiVersionGlobalAggregateProvider> underlyings;

        public ATransactionAction(IEpoch epoch) {
            this.epoch = epoch;
            // The outer base is cast because the component list is built from the composite
            // provider's fields.
            GlobalMultipleAggregateProviderBase base = (GlobalMultipleAggregateProviderBase) GlobalMultipleAggregateProviderTransaction.this.base;
            this.underlyings = new ArrayList<>();
            underlyings.add(base.underlyingProvider);
            for (PartialAggregateProvider delegate : base.partialProviders) {
                underlyings.add(delegate.getDelegate());
            }
        }

        public void execute() throws Exception {
            // Inside a fork-join pool the range is split recursively into subtasks; elsewhere
            // executeAll from BoundedAction handles the whole range.
            if (ForkJoinTask.inForkJoinPool()) {
                RecursiveBoundedAction.execute(this);
            } else {
                executeAll();
            }
        }

        protected abstract void doExecute(IMultiVersionGlobalAggregateProvider component, IEpoch epoch) throws Exception;

        /**
         * Runs doExecute on indices from (inclusive) to to (exclusive), e.g. from=1, to=3 handles
         * the first two partial delegates.
         */
        public void execute(int from, int to) throws Exception {
            final IEpoch epoch = this.epoch;
            final List<IMultiVersionGlobalAggregateProvider> underlyings = this.underlyings;
            for (int t = from; t < to; ++t) {
                doExecute(underlyings.get(t), epoch);
            }
        }

        @Override
        public int getSize() {
            return underlyings.size();
        }

        /**
         * A threshold of 1 lets the recursive split go down to one component per subtask.
         */
        public int getThreshold() {
            return 1;
        }
    }

    @Override
    public GlobalMultipleAggregateProviderBase getBase() {
        return this.base;
    }
    
    /**
     * Expands each location on its own task. For example, with 3 locations the completer's pending
     * count grows by 3, the first two tasks are forked and the third runs on the calling thread.
     */
    @Override
    public void expandLocationsAsync(
            CountedCompleter<?> completer,
            List<? extends IGlobalAggregateProviderTransaction> transactions,
            List<? extends IHierarchy> rangeHierarchies,
            List<? extends IHierarchy> contributionHierarchies,
            long contributionEpoch,
            List<? extends IHierarchy> removalHierarchies,
            long removalEpoch,
            Collection<ILocation> locations,
            boolean computeRemovedCandidates,
            IExpandLocationsResult result
    ) {
        final int numLocations = locations.size();
        // An empty collection returns before the pending count is touched, so the completer is not
        // left waiting.
        if (numLocations == 0) {
            return;
        }
        
        final GlobalMultipleAggregateProviderBase base = getBase();
        // The context is read once and its snapshot shared with every task; a null context hands
        // null snapshot and null sub-cube properties to all tasks.
        final IContext context = base.getContext();
        final IContextSnapshot contextSnapshot;
        final ISubCubeProperties subCubeProperties;
        if (context != null) {
            contextSnapshot = context.getAllUser();
            subCubeProperties = context.get(ISubCubeProperties.class);
        } else {
            contextSnapshot = null;
            subCubeProperties = null;
        }

        // Pending is raised by the full count before any task starts, so the completer cannot
        // finish while tasks are still being forked.
        completer.addToPendingCount(numLocations);

        ExpandLocationTask task = null;
        Iterator<ILocation> it = locations.iterator();
        // it.next() is safe on the first pass because the empty case has already returned.
        while (true) {
            task = new ExpandLocationTask(
                    completer,
                    context,
                    contextSnapshot,
                    subCubeProperties,
                    it.next(), // location
                    transactions,
                    rangeHierarchies,
                    contributionHierarchies,
                    contributionEpoch,
                    removalHierarchies,
                    removalEpoch,
                    computeRemovedCandidates,
                    result
            );
            if (it.hasNext()) {
                task.fork();
            } else {
                // The last task runs inline instead of forking, sparing one fork per call.
                task.compute();
                break; // last one, we can run it inline
            }
        }
    }

    /**
     * Expansion of a single location. It is passed as the completer to the delegate expansion, so
     * its completion waits for that nested work before onRegularCompletion merges into the shared
     * result.
     */
    protected class ExpandLocationTask extends ContextualCancellableCountedCompleter<Void> {
        private static final long serialVersionUID = 1L;
        
        protected final ISubCubeProperties subCubeProperties;
        protected final ILocation location;
        protected final List<? extends IGlobalAggregateProviderTransaction> transactions;
        protected final List<? extends IHierarchy> rangeHierarchies;
        protected final List<? extends IHierarchy> contributionHierarchies;
        protected final long contributionEpoch;
        protected final List<? extends IHierarchy> removalHierarchies;
        protected final long removalEpoch;
        protected final boolean computeRemovedCandidates;
        protected final IExpandLocationsResult globalResult;
        
        /**
         * Both set in computeSafely and read later in onRegularCompletion and
         * expandPartialLocations.
         */
        protected IExpandLocationsResult partialResult;
        protected PartialAggregateProvider partialProvider;
        
        public ExpandLocationTask(
                CountedCompleter<?> completer,
                IContext context,
                IContextSnapshot contextSnapshot,
                ISubCubeProperties subCubeProperties,
                ILocation location,
                List<? extends IGlobalAggregateProviderTransaction> transactions,
                List<? extends IHierarchy> rangeHierarchies,
                List<? extends IHierarchy> contributionHierarchies,
                long contributionEpoch,
                List<? extends IHierarchy> removalHierarchies,
                long removalEpoch,
                boolean computeRemovedCandidates,
                IExpandLocationsResult globalResult
        ) {
            super(completer, context, contextSnapshot);
            this.subCubeProperties = subCubeProperties;
            this.location = location;
            this.transactions = transactions;
            this.rangeHierarchies = rangeHierarchies;
            this.contributionHierarchies = contributionHierarchies;
            this.contributionEpoch = contributionEpoch;
            this.removalHierarchies = removalHierarchies;
            this.removalEpoch = removalEpoch;
            this.computeRemovedCandidates = computeRemovedCandidates;
            this.globalResult = globalResult;
        }

        protected void computeSafely() throws Throwable {
            // Measures are passed as null because only the location drives the choice; a null
            // result means the underlying provider handles this location.
            this.partialProvider = getBase().selectProvider(getBase().partialProviders, this.location, null, this.subCubeProperties);
            
            // Every transaction in the list is cast to this class, and its delegate for the chosen
            // provider is picked, so the delegate list keeps the input order.
            final List<IGlobalAggregateProviderTransaction> locTransactions = new ArrayList<>(this.transactions.size());
            if (partialProvider != null) {
                for (IGlobalAggregateProviderTransaction t : this.transactions) {
                    GlobalMultipleAggregateProviderTransaction transaction = (GlobalMultipleAggregateProviderTransaction) t;
                    locTransactions.add(transaction.partialTransactions.get(partialProvider));
                }
            } else {
                for (IGlobalAggregateProviderTransaction t : this.transactions) {
                    locTransactions.add(((GlobalMultipleAggregateProviderTransaction) t).underlyingTransaction);
                }
            }
            
            // Each task writes to its own result, sized like the global one, so concurrent tasks
            // never write directly to globalResult during expansion.
            this.partialResult = new ExpandLocationResult(this.globalResult.getExpandedLocationsMaxSize());
            
            final List<? extends IHierarchy> restrictedContribHiers;
            final List<? extends IHierarchy> restrictedRemovedHiers;
            final List<? extends IHierarchy> restrictedRangeHiers;
            final ILocation restrictedLoc;
            
            if (this.partialProvider == null) {
                // no change in parameters
                restrictedContribHiers = this.contributionHierarchies;
                restrictedRemovedHiers = this.removalHierarchies;
                restrictedRangeHiers = this.rangeHierarchies;
                restrictedLoc = this.location;
            } else {
                // Each hierarchy list is narrowed to the partial provider's scope; a null list
                // stays null.
                restrictedRangeHiers = this.rangeHierarchies != null ? this.partialProvider.restrictHierarchies(this.rangeHierarchies) : null;
                restrictedContribHiers = this.contributionHierarchies != null ? this.partialProvider.restrictHierarchies(this.contributionHierarchies) : null;
                restrictedRemovedHiers = this.removalHierarchies != null ? this.partialProvider.restrictHierarchies(this.removalHierarchies) : null;

                // restrict the location to the scope of the selected partial provider
                restrictedLoc = this.partialProvider.restrictScope(this.location);
            }

            // delegate the expansion to the transactions of the selected provider
            locTransactions.get(0).expandLocationsAsync(
                    this,
                    locTransactions,
                    restrictedRangeHiers,
                    restrictedContribHiers,
                    this.contributionEpoch,
                    restrictedRemovedHiers,
                    this.removalEpoch,
                    Collections.singleton(restrictedLoc),
                    this.computeRemovedCandidates,
                    this.partialResult);
        }

        /**
         * Releases this task's own pending unit; if the delegate expansion raised the pending
         * count, completion waits until that work also finishes.
         */
        protected void afterCompute(Throwable t) {
            tryComplete();
        }

        @Override
        protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
            // Runs after the delegate expansion finished, so partialResult is complete here.
            super.onRegularCompletion(caller);
            
            // now, we must rebase the locations that might have been expanded to the global deconstructed space
            Set<ILocation> globalExpandedLocations;
            // Expanded locations are merged only while the global set is non-null: a null partial
            // set makes the global set null, and an empty one changes nothing.
            if (this.globalResult.getExpandedLocations() != null) {
                Set<ILocation> partialExpandedLocations = this.partialResult.getExpandedLocations();
                if (partialExpandedLocations != null) {
                    if (!partialExpandedLocations.isEmpty()) {
                        globalExpandedLocations = expandPartialLocations(partialExpandedLocations);
                        // Locked because sibling tasks complete concurrently and write to the same
                        // result.
                        synchronized (this.globalResult) {
                            this.globalResult.addExpandedLocations(globalExpandedLocations);
                        }
                    }
                } else {
                    synchronized (this.globalResult) {
                        this.globalResult.setExpandedLocationsToNull();
                    }
                }
            }
            // Removed candidates are read without a null check and merged the same way, after
            // rebasing.
            Set<ILocation> partialRemovedCandidates = this.partialResult.getRemovedLocationsCandidates();
            if (!partialRemovedCandidates.isEmpty()) {
                Set<ILocation> globalRemovedCandidates = expandPartialLocations(partialRemovedCandidates);
                synchronized (this.globalResult) {
                    this.globalResult.addRemovedLocationsCandidates(globalRemovedCandidates);
                }
            }
        }

        /**
         * Maps each partial location back to the global space via expandScope; rebased locations
         * that coincide collapse in the HashSet. With no partial provider the input set is
         * returned as is.
         */
        protected Set<ILocation> expandPartialLocations(Set<ILocation> partialLocations) {
            final PartialAggregateProvider partialProvider = this.partialProvider;
            if (partialProvider != null) {
                Set<ILocation> globalLocations = new HashSet<ILocation>(partialLocations.size());
                for (ILocation partialLoc : partialLocations) {
                    globalLocations.add(this.partialProvider.expandScope(partialLoc));
                }
                return globalLocations;
            } else {
                return partialLocations;
            }
        }

    }
    
}
