package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/**
 * Primitive aggregates retrieval which will result in the creation of a temporary vector.
 *
 */
public class PrimitiveTemporaryAggregatesRetrieval extends APrimitiveAggregatesRetrieval {

	/**
	 * UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Only holds the placement data; it runs no retrieval of its own.
	 */
	public PrimitiveTemporaryAggregatesRetrieval(
			CancellableCountedCompleter<?> parent,
			ExecutionPlan executionPlan,
			IScopeLocation location,
			int partition) {
		super(parent, executionPlan, location, partition);
	}

	/**
	 * Callers must accept a null mapping from this retrieval.
	 */
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		// Not needed for temporary vectors
		return null;
	}

	@Override
	protected void computeSafely() throws Throwable {
		// Do nothing
	}

	/**
	 * This replaces the inherited behaviour with nothing, so no completion is signalled from this
	 * task's own compute.
	 */
	@Override
	protected void afterCompute(Throwable t) {
		// Do nothing
	}
}
