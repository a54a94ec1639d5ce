package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.map.impl.MapAggregateProviderVersion;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * The primitive retrieval of a location from a version of a map aggregate provider.
 */
public class MapPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {
	private static final long serialVersionUID = -6271219810364536218L;

	/** The version of the provider. */
	protected final MapAggregateProviderVersion version;

	/** The execution context of the provider. */
	protected final IAggregateProviderExecutionContext executionContext;

	/**
	 * Builds a retrieval.
	 *
	 * @param parent the parent of the retrieval
	 * @param location the location
	 * @param executionPlan the plan of the retrieval
	 * @param version the version of the provider
	 * @param executionContext the execution context of the provider
	 */
	public MapPrimitiveAggregatesRetrieval(CancellableCountedCompleter<?> parent, IScopeLocation location, ExecutionPlan executionPlan,
			MapAggregateProviderVersion version, IAggregateProviderExecutionContext executionContext) {
		// The partition id is always 0 for this retrieval, whatever the version.
		super(parent, executionPlan, location, 0);
		this.version = version;
		this.executionContext = executionContext;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A map provider reads the context values of the query (its sub-cube) from the context of
	 * the cube when it retrieves, in the thread that runs the retrieval: they are set in that
	 * thread for the time of the retrieval.
	 */
	@Override
	protected void computeSafely() throws Throwable {
		startElapsedTimer();
		// ensureContext returns the context the thread held before, which must be handed back to
		// restoreContext.
		final IContextSnapshot previousContext = executionPlan.retriever.ensureContext();
		try {
			setRawResult(version.retrieveAggregates(new ScopedAggregatesRetrievalDescription(location, getMeasures()), executionContext));
		} finally {
			// Restored in finally so that a failing retrieval does not leave the query's context
			// on a pool thread that may go on to run other tasks.
			executionPlan.retriever.restoreContext(previousContext);
		}
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return version.getHierarchicalMapping();
	}
}
