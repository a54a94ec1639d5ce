package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.impl.RangeLocationPlan;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.HashMap;

/**
 * An {@link AggregatesRetrievalCreator} decorator which produces
 * {@link RangeSharingLinearPostProcessorAggregatesRetrieval}s for linear post-processors
 * whose location contributes to a shared range and has covering locations.
 * All other retrievals are created by the underlying creator.
 */
public class RangeSharingAggregatesRetrievalCreator extends AggregatesRetrievalCreator {

	/** The underlying creator */
	protected final AggregatesRetrievalCreator underlyingCreator;

	/**
	 * Constructor
	 * 
	 * @param underlyingCreator The underlying creator used to delegate the creation of
	 * 	non-range-sharing retrievals
	 */
	public RangeSharingAggregatesRetrievalCreator(
			AggregatesRetrievalCreator underlyingCreator) {
		// Both creators share one execution plan, so the range location plans cached on it are
		// visible to each.
		super(underlyingCreator.plan);
		this.underlyingCreator = underlyingCreator;
	}

	@Override
	public IPrimitiveRetrieval[] createFinalPrimitiveRetrievals(
			CancellableCountedCompleter<?>[] parents,
			IScopeLocation location,
			Collection<? extends IMeasureMember> measures) {
		// This creator never range-shares primitive retrievals; it always hands them to the
		// underlying creator.
		return underlyingCreator.createFinalPrimitiveRetrievals(parents, location, measures);
	}

	@Override
	public PostProcessedPlanningResult createPostProcessedRetrievals(
			CancellableCountedCompleter<?>[] parents,
			IScopeLocation location,
			IPostProcessedMeasure<?> measure,
			IPostProcessor<?> postProcessor) {
		
		
		// Only linear post-processors can be range-shared here. Every other case falls through to
		// the underlying creator at the end.
		if (postProcessor instanceof ILinearPostProcessor) {
			RangeLocationPlan rangeLocationPlan = getOrCreateRangeLocationPlan(measure);
			if (rangeLocationPlan.contribute(location)) {
				// The location contributes to a shared range
				Collection<? extends IScopeLocation> coveringLocs = rangeLocationPlan.getNearestCoveringLocations(location);
				if (!coveringLocs.isEmpty()) {
					// Covering locations exist: create one range sharing retrieval per handled partition
					IPostProcessedRetrieval[] retrievals = new IPostProcessedRetrieval[plan.maxNumPartitions];
					
					// There is one slot per partition. A slot whose parent is null stays null.
					int maxP = plan.maxNumPartitions;
					for (int p=0; p<maxP; p++) {
						CancellableCountedCompleter<?> parent = parents[p];
						
						if (parent != null) { // Implicitly test if current partition is handled by this scope location
							IPostProcessedRetrieval retrieval;
							retrieval = new RangeSharingLinearPostProcessorAggregatesRetrieval(parent, plan, p, location, measure, (ILinearPostProcessor<?>) postProcessor, plan.getRetriever());
							retrievals[p] = retrieval;
						}
					}
					
					return new PostProcessedPlanningResult(plan, retrievals);
				}
			}
		}

		// Reached when the post-processor is not linear, when the location does not contribute to
		// a shared range, or when it has no covering locations.
		return underlyingCreator.createPostProcessedRetrievals(parents, location, measure, postProcessor);
	}

	/**
	 * Get or create (and keep for use in the current query) the {@link RangeLocationPlan} used to run
	 * linear post-processing on ranges.
	 * 
	 * @param measure The post-processed measure
	 * @return The {@link RangeLocationPlan} of the measure
	 */
	public RangeLocationPlan getOrCreateRangeLocationPlan(IPostProcessedMeasure<?> measure) {
		// The map is created lazily, so it stays null on a plan that never meets a linear
		// post-processor.
		if (plan.postProcessedRangeLocationPlans == null) {
			plan.postProcessedRangeLocationPlans = new HashMap<>();
		}
		
		RangeLocationPlan rangeLocationPlan = plan.postProcessedRangeLocationPlans.get(measure);
		if (rangeLocationPlan == null) {
			// The plan's range sharing limit is read once, when the measure's RangeLocationPlan is
			// first created.
			rangeLocationPlan = new RangeLocationPlan(plan.retriever.getHierarchicalMapping(), plan.rangeSharingLimit);
			plan.postProcessedRangeLocationPlans.put(measure, rangeLocationPlan);
		}
		return rangeLocationPlan;
	}
}
