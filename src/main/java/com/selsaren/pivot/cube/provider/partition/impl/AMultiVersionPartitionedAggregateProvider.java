/*
 * Manages a multiversion aggregate provider split into partitions. The partitions sit in an atomic
 * reference array on the shared base, and each one wraps an underlying multiversion provider and
 * its own thread pool. Compression and rebuild both fan out one task per allocated partition to
 * that partition's transaction pool. Each task is counted on a completer, and the waiting side is
 * released as each task calls tryComplete. After rebuilding, each partitioned version in the chain
 * is pointed at the rebuilt underlying version whose epoch id it reaches. Monitoring reports
 * partition capacity and count, and exposes each monitored partition as a named child.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionGlobalAggregateProvider;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.util.impl.CompletionSync;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * {@link IMultiVersionAggregateProvider Multiversion} global aggregate provider
 * backed by multiple partitions (see {@link IAggregateProviderPartition}).
 *
 *
 * @see AMultiVersionGlobalAggregateProvider
 * @see APartitionedAggregateProviderVersion
 *
 */
public abstract class AMultiVersionPartitionedAggregateProvider
		extends AMultiVersionGlobalAggregateProvider<PartitionedAggregateProviderBase, APartitionedAggregateProviderVersion>
		implements IMonitoredComponent, IRebuildable<APartitionedAggregateProviderVersion> {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public AMultiVersionPartitionedAggregateProvider(PartitionedAggregateProviderBase base) {
		super(base);
	}

	/** Constructor */
	public AMultiVersionPartitionedAggregateProvider(IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies, IAggregateProviderDefinition definition, IFilteredDatastoreSelectionSession datastoreSession) {
		this(new PartitionedAggregateProviderBase(mapping, mvHierarchies, definition, null, datastoreSession));
	}

	@Override
	protected APartitionedAggregateProviderTransaction<?> createNewTransaction() {
		// A new transaction starts from the epoch of the most recent version, so its changes are
		// built on the latest state.
		IEpoch currentEpoch = getMostRecentVersion().getEpoch();
		return createNewTransaction(currentEpoch);
	}

	protected abstract APartitionedAggregateProviderTransaction<?> createNewTransaction(IEpoch epoch);


	@Override
	public APartitionedAggregateProviderTransaction<?> getTransaction() {
		// The cast holds for transactions made here, because createNewTransaction only returns
		// partitioned transactions.
		return (APartitionedAggregateProviderTransaction<?>) super.getTransaction();
	}

	@Override
	public APartitionedAggregateProviderTransaction<?> getOrCreateTransaction() {
		return (APartitionedAggregateProviderTransaction<?>) super.getOrCreateTransaction();
	}

	public PartitionedAggregateProviderBase getBase() {
		return (PartitionedAggregateProviderBase) base;
	}


	@Override
	public void compress(boolean destroyOnly) {
		// The sync is the parent completer of every compression task, and invoke below waits on
		// it.
		CompletionSync sync = new CompletionSync();
		AtomicReferenceArray<AggregateProviderPartition> partitions = getBase().partitions;
		for (int n = partitions.length(), i = 0; i < n; i++) {
			final AggregateProviderPartition partition = partitions.get(i);
			if (partition != null) {
				// Calling tryComplete in afterCompute releases this task's pending count on the
				// sync, whatever computeSafely did.
				CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() throws Throwable {
						partition.getUnderlying().compress(destroyOnly);

					}

					@Override
					protected void afterCompute(Throwable t) {
						tryComplete();
					}
				};
				// The pending count is raised before submitting the task, so a task that finishes
				// quickly cannot complete the sync before it has been counted.
				sync.addToPendingCount(1);
				partition.getThreadPool().getTransactionPool().submit(task);
			}
		}
		sync.invoke();
	}

	/**
	 * Returns the number of partitions that might be allocated.
	 *
	 * @return the number of partitions that might be allocated.
	 */
	public int getPartitionCapacity() {
		// A null partitions array counts as zero capacity.
		return getBase().partitions == null ? 0 : getBase().partitions.length();
	}


	protected IMultiVersionAggregateProvider getPartition(int partitionId) {
		// Ids at or past the capacity give null instead of an index error; negative ids are not
		// checked here.
		if (getPartitionCapacity() <= partitionId) {
			return null;
		}
		AggregateProviderPartition partition = getBase().partitions.get(partitionId);
		// An unallocated slot also yields null.
		return partition == null ? null : partition.underlying;
	}

	@Override
	public APartitionedAggregateProviderVersion rebuild(final CancellableCountedCompleter<?> completer) {
		// The oldest version is captured before forking, so every task walks the chain from the
		// same starting point.
		final APartitionedAggregateProviderVersion oldestVersion = (APartitionedAggregateProviderVersion) getBase().getOldestVersion();
		AtomicReferenceArray<AggregateProviderPartition> partitions = getBase().partitions;
		for (int numPartitions = partitions.length(), p = 0; p < numPartitions; p++) {

			// Gets the partition, if any, and test if it is rebuildable
			AggregateProviderPartition partition = partitions.get(p);
			// Partitions whose underlying provider is not rebuildable are left alone.
			if (partition != null && partition.getUnderlying() instanceof IRebuildable) {

				// Fork calls to partition rebuilding
				@SuppressWarnings("unchecked")
				final IRebuildable<ISquashableAggregateProviderVersion> rebuildable = (IRebuildable<ISquashableAggregateProviderVersion>) partition.getUnderlying();
				final int partitionId = p;
				// The count is raised before submitting, so the caller's completer waits for this
				// partition's rebuild.
				completer.addToPendingCount(1);				
				partition.getThreadPool().getTransactionPool().submit(new CancellableCountedCompleter<Void>(completer) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() throws Throwable {
						// This task is passed as the completer, so the partition's own forked work
						// counts against it.
						ISquashableAggregateProviderVersion newUnderlyingOldestV =  rebuildable.rebuild(this);
						if (newUnderlyingOldestV != null) {
							APartitionedAggregateProviderVersion v = oldestVersion;
							// Retrieve matching partitioned version
							while (v.getEpochId() < newUnderlyingOldestV.getEpochId()) {
								v = v.getNext();
							}
							assert v.partitions.length > partitionId && v.partitions[partitionId] != null;
							assert v.partitions[partitionId].getUnderlying().getEpochId() == newUnderlyingOldestV.getEpochId();

							// For each later rebuilt version, v moves forward to the first epoch
							// id not below it, and that version's partition slot gets the new
							// underlying. For example, rebuilt epochs 5 and 8 update the versions
							// at 5 and 8, while 3 is left unchanged.
							for (ISquashableAggregateProviderVersion w = newUnderlyingOldestV; w != null; w = w.getNext()) {
								while (v.getEpochId() < w.getEpochId()) {
									v = v.getNext();
								}
								v.partitions[partitionId].setUnderlying(w);
							}
						}
					}				

					@Override
					protected void afterCompute(Throwable t) {
						tryComplete();
					}
				});				
			}
		}
		// Returns null; the rebuild takes effect through the in-place setUnderlying calls made by
		// the forked tasks.
		return null;
	}

	/**
	 * Finds the oldest partition version of the partition <code>partitionId</code>, given
	 * the version of oldest partitioned version <code>oldestPartitionedV</code> and the
	 * partition id.
	 */
	protected static ISquashableAggregateProviderPartitionVersion getOldestPartitionVersion(APartitionedAggregateProviderVersion oldestPartitionedV, int partitionId) {
		// Walks forward from the given version and returns the first slot that exists for this
		// partition and is filled. For example, if partition 2 first appears in the third version,
		// that slot is returned. The result is null if no version has it.
		for (APartitionedAggregateProviderVersion v = oldestPartitionedV; v != null; v = v.getNext()) {
			if (v.partitions.length > partitionId) {
				ISquashableAggregateProviderPartitionVersion partitionV = v.partitions[partitionId];
				if (partitionV != null) {
					return partitionV;
				}
			}
		}
		return null;
	}

	public int getPartitionCount() {
		int count = 0;
		// Capacity is read again on each pass, and only the filled slots are counted.
		for (int p = 0; p < getPartitionCapacity(); p++) {
			if (getPartition(p) != null) {
				count++;
			}
		}
		return count;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		// Each property pairs a display label with the attribute key it is read by.
		return Arrays.asList(
			new Property("Partition Count (total capacity)", "partitionCapacity"),
			new Property("Partition Count (actually allocated)", "partitionCount"),
			new Property("PluginType", "Type"),
			new Property("Epoch of latest version", "LatestEpoch")
		);
	}


	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}


	@Override
	public IStatistics getStatistics() {
		return null;
	}


	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		AtomicReferenceArray<AggregateProviderPartition> partitions = getBase().partitions;
		// A null array is treated as zero partitions, and the method then returns null rather than
		// an empty map.
		int partitionCount = partitions == null ? 0 : partitions.length();
		if (partitionCount > 0) {
			// LinkedHashMap keeps the children in partition order.
			Map<String, IMonitoredComponent> children = new LinkedHashMap<>(partitionCount);
			for (int p = 0; p < partitionCount;  p++) {
				AggregateProviderPartition partition = partitions.get(p);
				if (partition != null) {
					IMultiVersionAggregateProvider underlying = partition.underlying;
					if (underlying instanceof IMonitoredComponent) {
						// The name is zero-padded to three digits, so partition 7 becomes
						// Partition-007 and the names sort in order up to 999.
						String name = String.format("Partition-%03d", p);
						children.put(name, (IMonitoredComponent) underlying);
					}
				}
			}
			return children;
		} else {
			return null;
		}
	}



}
