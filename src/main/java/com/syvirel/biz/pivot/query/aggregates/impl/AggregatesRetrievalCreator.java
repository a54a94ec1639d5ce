package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;

/**
 * Creates the retrievals an execution plan runs, one for each partition of the plan that has a
 * parent: the primitive retrievals of the aggregate provider that suits the location and the
 * measures, and the retrievals of the post-processed measures.
 */
public class AggregatesRetrievalCreator {

	/** The execution plan the retrievals belong to. */
	protected final ExecutionPlan plan;

	/**
	 * Builds a creator.
	 *
	 * @param plan the execution plan the retrievals belong to
	 */
	public AggregatesRetrievalCreator(ExecutionPlan plan) {
		this.plan = plan;
	}

	/**
	 * Creates the placeholders of the primitive retrievals of a location while the plan is built;
	 * they are replaced by the final retrievals when the planning ends.
	 *
	 * @param parents the parent of each partition, null for a partition the location does not need
	 * @param location the location
	 * @param measure the measure, may be null
	 * @return the retrieval of each partition
	 */
	public IPrimitiveRetrieval[] createTemporaryPrimitiveRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			IMeasureMember measure) {
		// Slots stay null for partitions without a parent and for partitions at or past
		// parents.length, so the array always has plan.maxNumPartitions slots, whether parents is
		// shorter or longer.
		final IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[plan.maxNumPartitions];
		for (int p = 0; p < retrievals.length && p < parents.length; p++) {
			if (null != parents[p]) {
				retrievals[p] = new PrimitiveTemporaryAggregatesRetrieval(parents[p], plan, location, p);
			}
		}
		return retrievals;
	}

	/**
	 * Creates the primitive retrievals of a location, by the aggregate provider that suits the
	 * location and the measures.
	 *
	 * @param parents the parent of each partition
	 * @param location the location
	 * @param measures the measures
	 * @return the retrieval of each partition
	 */
	public IPrimitiveRetrieval[] createFinalPrimitiveRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			Collection<? extends IMeasureMember> measures) {
		final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
		final IGlobalAggregateProviderVersion provider = retriever.getProvider(location, measures, plan.partitioning);
		final IPartitioning providerPartitioning = provider.getPartitioning();
		// The partitionings are compared by reference, so only this plan's own instance keeps the
		// retrieval here. A provider with a null partitioning is treated as using the plan's
		// partitioning.
		if (null != providerPartitioning && providerPartitioning != plan.partitioning) {
			// The provider's partitions differ from the plan's: they are retrieved in the plan of
			// the provider's partitioning and merged into the partitions of this plan.
			return retriever.getOrCreateExecutionPlan(providerPartitioning)
					.contributeFinalPrimitiveRetrievalFromParentPlan(plan, parents, location, measures);
		}
		// The execution context is taken per provider from the retriever, so all retrievals of one
		// provider get the context that getOrCreateExecutionContext returns for it.
		final IAggregateProviderExecutionContext executionContext = retriever.getOrCreateExecutionContext(provider);
		return provider.createRetrievals(parents, plan, location, executionContext);
	}

	/**
	 * Creates the retrievals of a post-processed measure at a location.
	 *
	 * @param parents the parent of each partition
	 * @param location the location
	 * @param measure the post-processed measure
	 * @param postProcessor its post-processor
	 * @return the retrievals, with the plan they are executed in
	 */
	public PostProcessedPlanningResult createPostProcessedRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
		final IPostProcessedRetrieval[] retrievals = new IPostProcessedRetrieval[plan.maxNumPartitions];
		// Same slot rule as for the temporary primitive retrievals: one retrieval for each
		// partition with a parent, and null elsewhere.
		for (int p = 0; p < retrievals.length && p < parents.length; p++) {
			if (null != parents[p]) {
				retrievals[p] = new PostProcessedAggregatesRetrieval(parents[p], plan, location, p, measure, postProcessor, retriever,
						retriever.missedPrefetchBehavior);
			}
		}
		// These are new retrievals, so they are both the result and the retrievals whose
		// prefetchers this plan still has to plan.
		return new PostProcessedPlanningResult(plan, retrievals);
	}

	/**
	 * The retrievals planned for a post-processed measure at a location: the retrievals that give
	 * the result, and the retrievals (with their plan) whose prefetchers still need planning.
	 */
	public static class PostProcessedPlanningResult {

		/** The retrievals that give the result. */
		public final IPostProcessedRetrieval[] resultRetrievals;

		/** The retrievals whose prefetchers need planning, null when already planned. */
		public final IPostProcessedRetrieval[] execRetrievals;

		/** The plan the retrievals to execute belong to, null when already planned. */
		public final ExecutionPlan execPlan;

		/**
		 * New retrievals of a plan.
		 *
		 * @param plan the plan
		 * @param retrievals the retrievals
		 */
		public PostProcessedPlanningResult(ExecutionPlan plan, IPostProcessedRetrieval[] retrievals) {
			this.resultRetrievals = retrievals;
			this.execRetrievals = retrievals;
			this.execPlan = plan;
		}

		/**
		 * Retrievals the plan had already.
		 *
		 * @param retrievals the retrievals
		 */
		public PostProcessedPlanningResult(IPostProcessedRetrieval[] retrievals) {
			this.resultRetrievals = retrievals;
			// Null exec fields tell the caller that no prefetchers are left to plan.
			this.execRetrievals = null;
			this.execPlan = null;
		}

		/**
		 * Retrievals that give their result from the retrievals of another planning.
		 *
		 * @param underlying the planning of the retrievals that compute the result
		 * @param retrievals the retrievals that give the result
		 */
		public PostProcessedPlanningResult(PostProcessedPlanningResult underlying, IPostProcessedRetrieval[] retrievals) {
			this.resultRetrievals = retrievals;
			// The result comes from the given retrievals, while prefetcher planning is left to the
			// underlying planning, including its nulls when it needed none.
			this.execRetrievals = underlying.execRetrievals;
			this.execPlan = underlying.execPlan;
		}
	}
}
