package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.bitmap.impl.BitmapAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.bitmap.impl.MultiVersionBitmapAggregateProvider;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IDroppableComponent;

import java.util.Set;

/**
 * A partition of a partitioned aggregate provider. A partition wraps an underlying provider
 * and the thread pool in charge of processing its data.
 */
public class AggregateProviderPartition implements IDroppableComponent {
	
	/** Most recent version of this partition */
	protected volatile AggregateProviderPartitionVersion head;

	/** Underlying provider */
	protected final IMultiVersionAggregateProvider underlying;

	/** Id of the partition */
	protected final int partitionId;
	
	/** Thread pool used to parallelize the processing of data in the partition */
	protected final IMixedWorkloadPool threadPool;

	/** Describes this object*/
	protected final String name;
	
	/**
	 * Constructor.
	 *
	 * @param underlying
	 *                  the underlying provider
	 * @param partitionId
	 * 					the id of the partition
	 * @param threadPool
	 * 					the thread pool in charge of processing data on this partition.
	 */
	public AggregateProviderPartition(IMultiVersionAggregateProvider underlying, int partitionId, IMixedWorkloadPool threadPool) {
		this.underlying = underlying;
		this.partitionId = partitionId;
		this.threadPool = threadPool;

		name = "PARTITIONED PROVIDER [" + this.partitionId + "]: " + this.underlying.toString();
	}

	/**
	 * Get the underlying provider
	 *
	 * @return the provider
	 */
	public IMultiVersionAggregateProvider getUnderlying() {
		return this.underlying;
	}

	/**
	 * Get the partition ID
	 *
	 * @return the partition ID
	 */
	public int getPartitionId() {
		return this.partitionId;
	}
	
	/**
	 * Get the thread pool on this partition
	 * @return the thread pool
	 */
	public IMixedWorkloadPool getThreadPool() {
		return threadPool;
	}

	/**
	 * Create a version for the given epoch
	 *
	 * @param epoch
	 *            the epoch
	 * @return the associated version
	 */
	public AggregateProviderPartitionVersion createVersion(IEpoch epoch) {
		// Get the most recent version of the underlying provider.
		ISquashableAggregateProviderVersion underlying = this.underlying.getMostRecentVersion();

		// The underlying provider must already be at the requested epoch; a mismatch throws
		// instead of wrapping a version of another epoch.
		if(epoch.getId() != underlying.getEpochId()) {
			throw new IllegalStateException("Partition epoch=" + epoch + ", underlying epoch=" + underlying.getEpochId());
		}

		// Head is read once so the comparison and the returned value come from the same snapshot.
		AggregateProviderPartitionVersion previous = this.head;
		IAggregateProviderVersion previousUnderlyingVersion = previous != null ? previous.getUnderlying() : null;

		// A new version is made only when the underlying provider's most recent version differs by
		// identity from the one head wraps. Otherwise the existing head is returned, so repeated
		// calls within one epoch share a version.
		if (underlying != previousUnderlyingVersion) {
			final AggregateProviderPartitionVersion newVersion = new AggregateProviderPartitionVersion(underlying);
			this.head = newVersion;
			return newVersion;
		}

		return previous;
	}
	
	public void drop() {
		// Clearing head makes the next createVersion always build a fresh version.
		this.head = null;
		((MultiVersionBitmapAggregateProvider)this.underlying).drop();
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Version of a partition which points to a version of the underlying provider.
	 */
	public class AggregateProviderPartitionVersion implements ISquashableAggregateProviderPartitionVersion {
		/** Underlying version. */
		protected volatile ISquashableAggregateProviderVersion underlyingVersion;
		/** Describes the object */
		protected final String name;

		/**
		 * Constructor.
		 *
		 * @param underlyingVersion
		 *            the underlying version
		 */
		public AggregateProviderPartitionVersion(ISquashableAggregateProviderVersion underlyingVersion) {
			assert underlyingVersion != null;
			this.underlyingVersion = underlyingVersion;
			// The name is fixed at construction, so it keeps describing the first underlying
			// version even after setUnderlying replaces it.
			this.name = "PARTITIONED PROVIDER [" + partitionId + "]: " + this.underlyingVersion.toString();
		}

		@Override
		public ISquashableAggregateProviderVersion getUnderlying() {
			return this.underlyingVersion;
		}

		public int getPartitionId() {
			return partitionId;
		}

		@Override
		public IMixedWorkloadPool getThreadPool() {
			return threadPool;
		}

		public long getEpochId() {
			return this.underlyingVersion.getEpochId();
		}

		@Override
		public String toString() {
			return this.name;
		}


		@Override
		public void squash(ISquashableAggregateProviderPartitionVersion versionBefore, Set<ISquashableAggregateProviderPartitionVersion> forcefullyDiscardedVersions) {
			// Get underlying versions
			ISquashableAggregateProviderVersion after = this.underlyingVersion;
			// A null versionBefore means there is no predecessor, and null is passed on to the
			// underlying squash.
			ISquashableAggregateProviderVersion before = versionBefore == null ? null : versionBefore.getUnderlying();

			// Versions on different underlying bases are squashed separately
			if (before != null && before.getBase() != after.getBase()) {
				versionBefore.squashAllAfter();
				after.squash(null, null);
				return;
			}

			this.underlyingVersion.squash((ISquashableVersion) before, null);
		}

		@Override
		public void squashAllAfter() {
			// Only bitmap versions support squashing all later versions
			if (this.underlyingVersion instanceof BitmapAggregateProviderVersion) {
				((BitmapAggregateProviderVersion) this.underlyingVersion).squashAllAfter();
				return;
			}

			// Any underlying version that is not a bitmap version cannot squash its successors.
			throw new IllegalStateException();
		}

		@Override
		public void setUnderlying(ISquashableAggregateProviderVersion underlyingV) {
			this.underlyingVersion = underlyingV;
		}

		public IEpoch getEpoch() {
			return this.underlyingVersion.getEpoch();
		}

		@Override
		public void markAsDiscarded() {
			// Handle underlying node
			if (this.underlyingVersion instanceof IDiscardableVersion) {
				this.underlyingVersion.markAsDiscarded();
			}
		}

	}
}
