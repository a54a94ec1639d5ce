/*
 * Query side of the partitioned just-in-time provider: it fans a retrieval out to each partition
 * that has a version and picks one execution context from the partitions. Each retrieval receives
 * its partition's parent completer, the shared plan and location, one AtomicBoolean common to all
 * retrievals of the call, and the retrievals array itself, so the retrievals can reach one
 * another.
 */
package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.partition.impl.PartitionedAggregateProviderBase;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.impl.JITPrimitiveAggregatesRetrieval;

import java.util.concurrent.atomic.AtomicBoolean;

public class JustInTimePartitionedAggregateProviderVersion extends APartitionedAggregateProviderVersion {

	public JustInTimePartitionedAggregateProviderVersion(IEpoch epoch, PartitionedAggregateProviderBase base) {
		super(epoch, base);
	}

	@Override
	public IPrimitiveRetrieval[] createRetrievals(CancellableCountedCompleter<?>[] parents, IExecutionPlan executionPlan, final IScopeLocation location, final IAggregateProviderExecutionContext executionContext) {
		final int numPartitions = partitions.length;
		IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[numPartitions];
		AtomicBoolean executionFlag = new AtomicBoolean(false);
		for(int p = 0; p < numPartitions; ++p) {
			ISquashableAggregateProviderPartitionVersion partition = partitions[p];
			if(partition != null) {
				// Each partition must wrap a JustInTimeAggregateProviderVersion and the plan must
				// be an ExecutionPlan, or the casts throw ClassCastException. Slots for null
				// partitions stay null. The array passed in is the one this loop is filling, so
				// later slots are set after earlier retrievals are built.
				retrievals[p] = new JITPrimitiveAggregatesRetrieval(parents[p], location, (ExecutionPlan)executionPlan, (JustInTimeAggregateProviderVersion)partition.getUnderlying(), executionContext, executionFlag, retrievals);

			}
		}
		// Callers get a copy, while the retrievals keep the original array.
		return retrievals.clone();
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext() {
		final int numPartitions = partitions.length;
		for(int p = 0; p < numPartitions; ++p) {
			ISquashableAggregateProviderPartitionVersion partition = partitions[p];
			if(partition != null) {
				// Returns the first non-null context in partition order; null when no partition
				// provides one.
				IAggregateProviderExecutionContext context = partition.getUnderlying().createExecutionContext();
				if(context != null) {
					return context;
				}
			}
		}
		return null;
	}
}
