/*
 * Primitive retrieval whose values for a location are obtained by reducing the result of a
 * retrieval at a covering location rather than by querying directly. The static replace method
 * swaps an existing planned primitive retrieval for one of these: it copies the old retrieval's
 * parents onto the new one and then detaches the old one. The measure set is fixed at
 * construction, so addMeasure and clearMeasures are refused. The raw result holds what reduce
 * produced, and getResult narrows it to the fixed measures. Completion comes from the range
 * sharing machinery, so the tryComplete overload that takes a result is rejected.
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
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.List;

/**
 * Primitive retrieval whose result is reduced from the result of a covering location.
 */
public class RangeSharingPrimitiveAggregatesRetrieval extends ARangeSharingAggregatesRetrieval implements IPrimitiveRetrieval {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept so that getHierarchicalMapping can return the mapping taken from the retrieval being
	 * replaced.
	 */
	protected final IHierarchicalMapping hierarchicalMapping;
	
	/**
	 * Fixed for the life of the task, and used by reduce, createEmptyResult and getResult alike.
	 */
	protected final Collection<? extends IMeasureMember> measures;

	public RangeSharingPrimitiveAggregatesRetrieval(
			CancellableCountedCompleter<?> parent,
			IScopeLocation location,
			ExecutionPlan executionPlan,
			int partition,
			Collection<? extends IMeasureMember> measures,
			IHierarchicalMapping hierarchicalMapping) {
		super(parent, location, executionPlan, partition);
		this.measures = measures;
		this.hierarchicalMapping = hierarchicalMapping;
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		// Always mixed workload pool 0, whatever the partition.
		return QFSPools.getMixedWorkloadPool(0);
	}

	/**
	 * The retrieval to replace must have at least one parent, because get(0) throws on an empty
	 * list. The first parent goes to the constructor, and the loop adds the rest, skipping any
	 * already listed. For parents [A, B, A], A is passed to the constructor, B is added, and the
	 * second A is skipped.
	 */
	public static RangeSharingPrimitiveAggregatesRetrieval replace(
			APrimitiveAggregatesRetrieval retrievalToReplace) {
		List<CancellableCountedCompleter<?>> completers = retrievalToReplace.getParents();
		CancellableCountedCompleter<?> firstCompleter = completers.get(0);

		RangeSharingPrimitiveAggregatesRetrieval rangeSharingRetrieval = new RangeSharingPrimitiveAggregatesRetrieval(
				firstCompleter,
				retrievalToReplace.getLocation(), retrievalToReplace.executionPlan,
				retrievalToReplace.partition,
				retrievalToReplace.getMeasures(),
				retrievalToReplace.getHierarchicalMapping());

		for (CancellableCountedCompleter<?> parent : completers) {
			if (!rangeSharingRetrieval.getParents().contains(parent)) {
				rangeSharingRetrieval.addParentRetrieval(parent);
			}
		}

		// Runs only after the parents have been copied, so the new task already has them before
		// the old one drops out of the graph.
		retrievalToReplace.removeParentRetrievalsRecursively();

		return rangeSharingRetrieval;
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	protected IInternalAggregatesRetrievalResult reduce(
			IInternalAggregatesRetrievalResult coveringLocationResult) {
		// Narrows the covering location's result down to this location and the fixed measures.
		IInternalAggregatesRetrievalResult retrievalResult = coveringLocationResult.reducePrimitiveMeasures(
				location,
				getMeasures());
		return retrievalResult;
	}

	@Override
	protected Object createEmptyResult() {
		Collection<? extends IMeasureMember> measures = getMeasures();
		// Every measure must be an IAggregatedMeasure: toArray into that array type throws
		// ArrayStoreException for any other member.
		return new PointListRetrievalResult(
				location,
				measures.toArray(new IAggregatedMeasure[measures.size()]));
	}

	@Override
	public void addMeasure(IMeasureMember measure) {
		throw new UnsupportedOperationException("A range sharing primitive retrieval can only retrieve the measures it was based on at creation time.");
	}

	@Override
	public void clearMeasures() {
		throw new UnsupportedOperationException("A range sharing primitive retrieval can only retrieve the measures it was based on at creation time.");
	}

	@Override
	public IInternalAggregatesRetrievalResult getResult() {
		// Restricted to this task's measures; getFullResult returns the raw result without this
		// narrowing.
		return getRawResult().restrictToMeasures(getMeasures());
	}

	@Override
	public IInternalAggregatesRetrievalResult getFullResult() {
		return getRawResult();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return hierarchicalMapping;
	}

	@Override
	public void tryComplete(IInternalAggregatesRetrievalResult result) {
		// This overload is refused because the result is set through reduce when the covering
		// retrieval completes.
		throw new UnsupportedOperationException("Range sharing retrievals are completed when their first child completes.");
	}

	@Override
	protected IColumn<? extends IAggregatesRetrieval[]> getRetrievalsColumn(
			ExecutionPlan executionPlan) {
		// Range sharing primitive retrievals are held in the plan's primitive retrievals column.
		return executionPlan.primitiveRetrievals;
	}
}
