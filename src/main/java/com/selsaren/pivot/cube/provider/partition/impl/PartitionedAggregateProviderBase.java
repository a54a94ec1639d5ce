package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.impl.AggregateProviderBuilder;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreAware;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.selection.ISelection;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IAdvancedPartitioned;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.IPartitionAware;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Base class for Multi-Version Aggregate Providers with partitioning support.
 */
public class PartitionedAggregateProviderBase extends AGlobalAggregateProviderBase implements IAdvancedPartitioned {

	private static final long serialVersionUID = 1L;

	/** The datastore session */
	protected IFilteredDatastoreSelectionSession datastoreSession;

	/**  The provider definition */
	protected final IAggregateProviderDefinition definition;

	/** The measures provided by this provider */
	protected Collection<String> measures;

	/** Partitions, indexed by partition id */
	protected volatile AtomicReferenceArray<AggregateProviderPartition> partitions = new AtomicReferenceArray<AggregateProviderPartition>(0);

	/** Max partition id */
	protected volatile int maxPartitionId = 0;

	/**
	 * Interface for creation tasks
	 */
	protected interface ICreationPartition {
		/**
		 * Creation operation.
		 * @return the created partition
		 */
		AggregateProviderPartition create();
	}

	/**
	 * Partition creation task
	 */
	protected class CreatePartition extends RecursiveTask<AggregateProviderPartition> implements ICreationPartition {
		
		private static final long serialVersionUID = -5186312225874931740L;

		/** Partition id */
		protected final int partitionId;

		/** Initial epoch */
		protected final IEpoch initialEpoch;
		
		/** Thread pool dedicated to the partition */
		protected final IMixedWorkloadPool pool;

		/**
		 * Constructor
		 *
		 * @param targetPartition
		 *            The partition IDs
		 * @param initialEpoch
		 *            The initial epoch
		 */
		protected CreatePartition(IPair<Integer, Integer> targetPartition, IEpoch initialEpoch) {
			// Only the left id of the pair is used as the partition id.
			this.partitionId = targetPartition.getLeft();
			this.initialEpoch = initialEpoch;
			// This must follow the assignment of partitionId, since getThreadPool reads the field
			// rather than its argument.
			this.pool = getThreadPool(targetPartition);
		}

		/**
		 * Get the thread pool dedicated to a partition.
		 * @param targetPartition targetPartition
		 * @return the thread pool of the partition
		 */
		protected IMixedWorkloadPool getThreadPool(IPair<Integer, Integer> targetPartition) {
			// No datastore session: pick a shared pool from the partition id
			if(datastoreSession == null) {
				// Without a session, partitions are spread over the shared pools by id; with 4
				// pools, partition 6 uses pool 2.
				int poolId = partitionId % QFSPools.getPoolCount();
				return QFSPools.getMixedWorkloadPool(poolId);
			}
			// Get a thread pool for the target partition
			return datastoreSession.getPartitionThreadPool(partitionId);
		}

		@Override
		public AggregateProviderPartition create() {
			// When already on this partition's transaction pool, the task computes inline.
			// Otherwise it runs on that pool and invoke blocks the caller until the partition is
			// built.
			if (ForkJoinTask.getPool() == pool.getTransactionPool()) {
				return this.compute();
			}
			return pool.getTransactionPool().invoke(this);
		}

		@Override
		protected AggregateProviderPartition compute() {
			// Instanciate underlying provider
			IMultiVersionAggregateProvider provider = new AggregateProviderBuilder(mapping, mvHierarchies, definition, measures, datastoreSession).build(initialEpoch);
			// Set the datastore session and partition id if relevant
			if(provider instanceof IDatastoreAware) {
				((IDatastoreAware) provider).setDatastoreSession(datastoreSession);
			}
			if (provider instanceof IPartitionAware) {
				((IPartitionAware)provider).setPartitionId(partitionId);
			}
			provider.setContext(context);

			return new AggregateProviderPartition(provider, partitionId, pool);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param mapping
	 *            hierarchicalMapping
	 * @param mvHierarchies
	 *            mvHierarchies
	 * @param definition
	 *            definition
	 * @param measures
	 *            The measures provided by this provider
	 * @param datastoreSession
	 *            The session to read data from
	 */
	public PartitionedAggregateProviderBase(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies, IAggregateProviderDefinition definition, Collection<String> measures, IFilteredDatastoreSelectionSession datastoreSession) {
		super(mapping, mvHierarchies, definition.getProperties());

		this.datastoreSession = datastoreSession;
		this.definition = definition;
		this.measures = measures;
	}

	public Collection<String> getMeasures() {
		return this.measures;
	}

	@Override
	public String getType() {
		return this.definition.getPluginKey();
	}

	public AggregateProviderPartition getPartitions(int partitionId) {
		// Ids beyond the current array yield null rather than an index error.
		if(partitionId >= partitions.length()) { return null; }
		return partitions.get(partitionId);
	}

	public AggregateProviderPartition getOrCreatePartition(IPair<Integer, Integer> targetPartition, IEpoch epoch) {
		// Check if the partition already exist
		AggregateProviderPartition partition = null;
		int targetPartitionId = targetPartition.getLeft();
		if(targetPartitionId < partitions.length()) {
			partition = partitions.get(targetPartitionId);
		}

		// Partition creation
		if (partition == null) {
			// Create the partition
			ICreationPartition constructor = getCreatePartitionTask(targetPartition, epoch);
			partition = constructor.create();

			// Update the set of partitions
			synchronized (this) {
				// If the set of partition has to be extended
				if(targetPartitionId >= partitions.length()) {
					// The new array is a power of two in size. Existing slots are copied under the
					// lock so no partition stored by another caller is lost.
					int newSize = 1 << UnsafeUtil.getOrder(targetPartitionId+1);
					AtomicReferenceArray<AggregateProviderPartition> newPartitions = new AtomicReferenceArray<AggregateProviderPartition>(newSize);
					for(int i = 0; i < partitions.length(); ++i) {
						newPartitions.set(i, partitions.get(i));
					}
					newPartitions.set(targetPartitionId, partition);
					// Assigning the volatile field publishes the fully filled array; readers that
					// already hold the old array keep seeing it.
					partitions = newPartitions;
				} else {
					// The partition may have been created by an other thread concurrently
					AggregateProviderPartition currentPartition = partitions.get(targetPartitionId);
					// Another thread stored this slot first, so its partition wins.
					if(currentPartition != null) {
						partition = currentPartition;
					} else {
						partitions.set(targetPartitionId, partition);
					}
				}

				// Retain the highest partition id
				if(targetPartitionId > maxPartitionId) {
					maxPartitionId = targetPartitionId;
				}
			}
		}
		return partition;
	}

	public synchronized AggregateProviderPartition dropPartition(int targetPartitionId) {
		if(targetPartitionId < this.partitions.length()) {
			// The slot is cleared and its partition returned without being dropped; ids past the
			// array return null.
			return this.partitions.getAndSet(targetPartitionId,null);
		}
		return null;
	}

	public AtomicReferenceArray<AggregateProviderPartition> getPartitions() {
		return partitions;
	}

	/**
	 * Get the datastore session used to find where data is stored.
	 * @return the datastore session
	 */
	public IFilteredDatastoreSelectionSession getDatastoreSession() {
		return datastoreSession;
	}


	/**
	 * Get a creation task for the given partition
	 *
	 * @param targetPartition
	 *            The partition IDs
	 * @param initialEpoch
	 *            The initial epoch
	 * @return The creation task
	 */
	protected ICreationPartition getCreatePartitionTask(IPair<Integer, Integer> targetPartition, IEpoch initialEpoch) {
		return new CreatePartition(targetPartition, initialEpoch);
	}

	public IPair<Integer,Integer> getTargetPartitionId(IGlobalContributionHolder contributions) {
		final int originalId = contributions.getPartitionId();
		// Both ids of the pair are the contribution holder's partition id.
		return new Pair<Integer,Integer>(originalId,originalId);
	}

	@Override
	public IPartitioning getPartitioning() {
		// This needs a datastore session whose fact source is an ISelection; the partitioning
		// comes from its base store.
		String baseStoreId = ((ISelection) this.datastoreSession.getSelectionMapping().getFactSource()).getBaseStore();
		return datastoreSession.getDatastore().getSchemaMetadata().getStoreMetadata(baseStoreId).getPartitioning();
	}

	public boolean isPartitionedByValue(int baseStoreField) {
		// Returns true for every field.
		return true;
	}
	
}
