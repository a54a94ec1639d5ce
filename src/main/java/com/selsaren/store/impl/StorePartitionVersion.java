package com.selsaren.store.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.IReferenceView;

import java.util.List;

/**
 * One partition of a store at one version.
 *
 */
public class StorePartitionVersion implements IStorePartitionVersion {

	protected final StoreVersion store;
	protected final int partitionId;

	public StorePartitionVersion(StoreVersion store, int partitionId) {
		this.store = store;
		this.partitionId = partitionId;
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	@Override
	public IStoreVersion getStore() {
		return store;
	}

	/** @return the store version */
	public StoreVersion getStoreVersion() {
		return store;
	}

	/** @return the records of the partition */
	public List<Record> getRecords() {
		// The store's partitions are built on the first call and then shared by all its partition
		// views.
		return store.getPartitionRecords(partitionId);
	}

	@Override
	public int getReferenceCount() {
		return store.getStoreMetadata().getReferences().size();
	}

	@Override
	public IReferenceView getConcreteReference(int referenceIndex) {
		// referenceIndex follows the order of the owner store's reference list.
		final ReferenceMetadata ref = store.getStoreMetadata().getReferences().get(referenceIndex);
		// The target store is taken from the same version as this store, so both see the same
		// epoch.
		final StoreVersion target = store.getVersion().getStoreVersion(ref.target.getName());
		return new IReferenceView() {

			@Override
			public IReferenceMetadata getMetadata() {
				return ref;
			}

			@Override
			public IStorePartitionView getTargetPartition() {
				// The partition of the target record of the first owner record of this
				// partition; the first target partition when this partition is empty or its
				// first record refers to no record
				List<Record> own = getRecords();
				if (!own.isEmpty()) {
					Object[] t = target.lookup(ref.targetFields, own.get(0).getValues(), ref.ownerFields);
					if (t != null) {
						// Only the first record decides; other records of this partition may refer
						// to records in other target partitions.
						return target.getPartition(ref.target.getPartitioning().getPartitionId(t));
					}
				}
				return target.getPartition(0);
			}
		};
	}

	@Override
	public String toString() {
		return store + ", partition " + partitionId;
	}

}
