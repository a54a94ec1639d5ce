/*
 * Abstract retrieval of aggregated, non post-processed measures for one location and partition.
 * Measures are gathered into a set before the result arrives. A result passed to tryComplete or
 * setRawResult stops the elapsed timer; a null result is replaced by an empty point list over the
 * gathered measures. getResult narrows the stored result to the current measures, while
 * getFullResult returns it unchanged. Each instance picks a mixed-workload pool by round-robin
 * when it is built.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract retrieval of primitive (non post-processed) measures, driven by
 * {@link ExecutionPlan#primitiveRetrievals}.
 *
 */
public abstract class APrimitiveAggregatesRetrieval extends AAggregatesRetrieval implements IPrimitiveRetrieval {
	
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The different measures for which we want the aggregates within this retrieval scope member */
	protected final Set<IMeasureMember> measures = new HashSet<>();

	/** Round-robin counter */
	protected static int roundRobinCounter = 0;

	/** The id of the pool */
	protected int poolId;

	/** The result of this retrieval */
	protected volatile IInternalAggregatesRetrievalResult result;

	public APrimitiveAggregatesRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, int partition) {
		super(parent, executionPlan, location, partition);
		// The counter is static and shared by all instances, and floorMod keeps the index in [0,
		// poolCount) even after the int wraps; with 3 pools, counter 4 gives pool 1, and
		// Integer.MIN_VALUE also gives pool 1.
		poolId = Math.floorMod(++roundRobinCounter, QFSPools.getPoolCount());
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public void addMeasure(IMeasureMember measure) {
		// Adding the same measure twice has no effect, since the measures are kept in a HashSet.
		measures.add(measure);
	}
	
	@Override
	public void clearMeasures() {
		// An empty result built after this call covers no measures, and getResult then narrows to
		// nothing.
		measures.clear();
	}
	
	
	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		// poolId is fixed in the constructor, so every call returns the same pool.
		return QFSPools.getMixedWorkloadPool(poolId);
	}

	@Override
	protected void setRawResult(IInternalAggregatesRetrievalResult result) {
		// The timer stops before the null check, so a null result is timed as well.
		stopElapsedTimer();
		
		if (result != null) {
			this.result = result;
		} else {
			// A null result never stays stored: hasResult becomes true and getRawResult returns an
			// empty structure.
			setEmptyResult();
		}
	}
	
	protected void setEmptyResult() {
		// The result is empty for this scope, fill the partial results with an empty data structure
		final Set<IMeasureMember> measures = this.measures;
		// The typed array means every gathered measure must be an IAggregatedMeasure, or toArray
		// throws ArrayStoreException.
		result = new PointListRetrievalResult(location, measures.toArray(new IAggregatedMeasure[measures.size()]));
	}

	@Override
	public void tryComplete(IInternalAggregatesRetrievalResult result) {
		// The result is stored before completion is attempted, so completion handlers can read it.
		setRawResult(result);
		tryComplete();
	}

	@Override
	public IInternalAggregatesRetrievalResult getRawResult() {
		return result;
	}

	@Override
	public boolean hasResult() {
		return result != null;
	}
	
	@Override
	public IInternalAggregatesRetrievalResult getResult() {
		return getRawResult().restrictToMeasures(getMeasures());
	}

	@Override
	public IInternalAggregatesRetrievalResult getFullResult() {
		return getRawResult();
	}

	@Override
	protected IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(ExecutionPlan executionPlan) {
		// Unlike post-processed retrievals, all primitive retrievals share the plan's single
		// primitiveRetrievals column, whatever their measures.
		return executionPlan.primitiveRetrievals;
	}
}
