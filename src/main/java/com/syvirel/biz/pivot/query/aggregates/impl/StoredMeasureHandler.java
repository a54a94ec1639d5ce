package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Handler for "stored" mainly incrementally managed measures.
 * The default {@link #computeImpactAsync(CountedCompleter, ILocation, IActivePivotTransactionInfo)} simply expands the current transaction location and wraps it as an {@link Impact}.  
 *
 */
public class StoredMeasureHandler extends AAsyncAggregatesContinuousHandler<IActivePivotTransactionInfo>{
	
	/** serialVersionUID */
	private static final long serialVersionUID = 5400L;
	
	/** Type of the plug-in */
	public static final String PLUGIN_TYPE = "STORED";
	
	/**
	 * Property used to set the value of {@code maxImpactSize}.
	 * 
	 * @see #maxImpactSize
	 */
	public static final String MAX_IMPACT_SIZE_PROPERTY = "qfs.handler.stored.maxSize";
	
	/**
	 * Maximum number of locations allowed in an {@link IImpact}, -1 if none.
	 * 
	 * Default is -1 and value can be overridden by Java property {@value #MAX_IMPACT_SIZE_PROPERTY}.
	 */
	protected int maxImpactSize = Integer.parseInt(System.getProperty(MAX_IMPACT_SIZE_PROPERTY, "-1"));	
	
	public StoredMeasureHandler(IActivePivotVersion pivot) {
		super(pivot);
	}
	
	/**
	 * Max size of the impact location list.
	 * 
	 * @param maxImpactSize maximum size of the impact location list 
	 */
	public void setMaxImpactSize(Integer maxImpactSize) {
		// The Integer is unboxed, so passing null throws NullPointerException.
		this.maxImpactSize = maxImpactSize;
	}

	/**
	 * Get the maximum size of the impact location list
	 * -1 if there are no size limit. 
	 * 
	 * @return the maximum size of the impact location list
	 */
	public int getMaxImpactSize() {
		return maxImpactSize;
	}

	@Override
	public Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location, IActivePivotTransactionInfo event) {
		// The completer is added as a child before compute() so the parent waits for it. compute()
		// runs in the calling thread, and the returned future is the completer itself.
		final ComputeImpactCompleter impactCompleter = new ComputeImpactCompleter(completer, pivot.getContext(), location, event);
		CancellableCountedCompleterWithChildren.addChild(completer, impactCompleter);
		impactCompleter.compute();
		return impactCompleter;
	}
	
	protected IExpandLocationsResult createResult(ILocation location, IActivePivotTransactionInfo event){
		// The result is bounded by maxImpactSize, where -1 means no limit.
		return new ExpandLocationResult(maxImpactSize);
	}
	
	protected void expandLocationAsync(CountedCompleter<?> completer, ILocation location, IActivePivotTransactionInfo event, IExpandLocationsResult result){
		// Expand the whole location
		event.expandImpactedLocationsAsync(completer, Collections.singleton(location), result);
	}
	
	protected IImpact createImpact(ILocation location, IActivePivotTransactionInfo event, IExpandLocationsResult result){
		final Set<ILocation> expandedLocations = result.getExpandedLocations();
		// When the result holds no expanded locations, the impact falls back to the unexpanded
		// location alone.
		return new Impact(location, expandedLocations != null ? expandedLocations : Collections.singleton(location), result.getRemovedLocationsCandidates());
	}
	
	protected class ComputeImpactCompleter extends ContextualCancellableCountedCompleter<IImpact>{
		private static final long serialVersionUID = 1L;
		// Inputs
		protected final ILocation location;
		protected final IActivePivotTransactionInfo event;
		// Temporary state
		protected final IExpandLocationsResult expansionResult;
		// Output
		protected IImpact impact;
		
		public ComputeImpactCompleter(CountedCompleter<?> completer, IContext context, ILocation location, IActivePivotTransactionInfo event){
			super(completer, context);
			this.location = location;
			this.event = event;
			// Built in the constructor, so it exists before computeSafely starts the expansion and
			// before createImpact reads it. An override of createResult runs during this
			// construction.
			this.expansionResult = createResult(location, event);
		}
		
		protected void computeSafely() throws Throwable {
			expandLocationAsync(this, location, event, expansionResult);
		}
		
		protected void afterCompute(Throwable ex) {
			// Runs whether or not computeSafely threw. tryComplete lets completion proceed once
			// the expansion tasks it added have finished.
			tryComplete();
		}
		
		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// The impact is built only after expansion completes, so getRawResult sees a filled
			// result.
			this.impact = createImpact(location, event, expansionResult);
			quietlyComplete();
		}
		
		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			return this.completeExceptionallyIfNeeded(ex, caller);
		}
		
		@Override
		public IImpact getRawResult() {
			// Throws if the query was interrupted instead of returning a partial impact.
			this.interruptor.checkInterruption();
			return this.impact;
		}

	}

	// ---------------------------------------------------------------------------
	// --- {@link IPlugin interface}
	// ---------------------------------------------------------------------------

	@Override
	public String getStreamKey() {
		// Must match the key under which the transaction stream is registered in
		// StreamExtendedPlugin.
		return "TRANSACTION";
	}
	
	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

}
