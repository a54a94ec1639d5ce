/*
 * Runs a multi-version aggregate provider split into partitions, where each partition is a
 * MultiVersionBitmapAggregateProvider and the base, transactions and versions are the
 * bitmap-specific types created here. Both constructors end by handing a
 * BitmapPartitionedAggregateProviderBase to the superclass, which manages the partitions, and the
 * overrides only narrow the types they return by casting. The remaining methods serve monitoring.
 * Each statistic walks partition ids from 0 up to the partition capacity, skips empty slots, and
 * sums or merges the per-partition values. The attribute and operation names listed here match the
 * public getters and String-returning methods below.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.AMultiVersionPartitionedAggregateProvider;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.partition.impl.PartitionedAggregateProviderBase;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.impl.ChunkSetStatistics;
import com.selsaren.store.impl.MultiVersionStoreMonitor;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.OperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Partitioned Aggregate Provider implementation using a {@link QFSBitmapIndex}.
 */
public class MultiVersionPartitionedBitmapAggregateProvider extends AMultiVersionPartitionedAggregateProvider {

	/** serial version UID */
	private static final long serialVersionUID = 1L;

	/** 1048576: number of byte in a MegaByte */
	protected static final int MB = 1048576;

	/**
	 * Constructor.
	 * @param mapping
	 * @param mvHierarchies
	 * @param definition 
	 * @param measures 
	 * @param datastoreSelectionSession
	 */
	public MultiVersionPartitionedBitmapAggregateProvider(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies, IAggregateProviderDefinition definition, Collection<String> measures, IFilteredDatastoreSelectionSession datastoreSelectionSession) {
		// Builds the bitmap base from the given inputs and delegates to the base-taking
		// constructor, so both constructors reach the superclass the same way.
		this(new BitmapPartitionedAggregateProviderBase(mapping, mvHierarchies, definition, measures, datastoreSelectionSession));
	}

	/**
	 * Constructor.
	 * @param base
	 */
	public MultiVersionPartitionedBitmapAggregateProvider(BitmapPartitionedAggregateProviderBase base) {
		super(base);
	}

	@Override
	public BitmapPartitionedAggregateProviderBase getBase() {
		// The constructors only accept a BitmapPartitionedAggregateProviderBase, and this cast
		// relies on that.
		return (BitmapPartitionedAggregateProviderBase) super.getBase();
	}

	@Override
	protected MultiVersionBitmapAggregateProvider getPartition(int partId) {
		// Narrowing lets the statistics methods call getNbOfPoints, getPointIndex and
		// getBitmapIndex directly. It may return null for an empty slot, which every loop below
		// checks.
		return (MultiVersionBitmapAggregateProvider) super.getPartition(partId);
	}

	@Override
	protected BitmapPartitionedAggregateProviderTransaction createNewTransaction(IEpoch currentEpoch) {
		// Each transaction shares the bitmap base and records the epoch it starts in.
		return new BitmapPartitionedAggregateProviderTransaction(getBase(), currentEpoch);
	}

	@Override
	protected APartitionedAggregateProviderVersion createVersion(IEpoch epoch,
			IGlobalAggregateProviderTransaction transaction) {
		// The version is built from the epoch and the shared base only.
		return new BitmapPartitionedAggregateProviderVersion(
				epoch, 
				(PartitionedAggregateProviderBase) this.base);
	}

	// ***********************************************************************************************************
	// ************************************************ MBeans ***************************************************
	// ***********************************************************************************************************
	/** Attributes list */
	static protected final List<IProperty> availableAttributes = Arrays.asList(
			(IProperty)
			new Property("Number of Points (cumulated on all partitions)", "totalNbOfPoints"),
			new Property("Number of Points (average by partition)", "averageNbOfPoints"),
			new Property("Size of Point Index (MB)", "totalPointIndexSize"),
			new Property("Size of Bitmap Index (MB)", "totalBitmapIndexSize"),
			new Property("Size of Bitmap Index (data only, MB)", "totalBitmapIndexDataSize"));

	@Override
	public List<IProperty> getAvailableAttributes() {
		// Copies the superclass list into a new ArrayList before appending. The static list comes
		// from Arrays.asList, which is fixed-size, so it must not be the one extended.
		List<IProperty> attrs = new ArrayList<>(super.getAvailableAttributes());
		attrs.addAll(availableAttributes);
		return attrs;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		// Every operation takes no parameters and returns a String. Each name matches a public
		// method of this class, and a fresh list is built on each call.
		return Arrays.asList(
				(IOperationInfo)
				new OperationInfo("printVectorsUsageHistogram", "Print the histogram of the percentage of free slots in vector blocks.", new String[]{}, new Class<?>[]{}, String.class),
				new OperationInfo("chunkStatistics", "Compute chunks statistics.", new String[]{}, new Class<?>[]{}, String.class),
				new OperationInfo("printNumaConfiguration", "Prints the numa configuration.", new String[]{}, new Class<?>[]{}, String.class));
	}

	@SuppressWarnings("unused")
	public String printNumaConfiguration() {
		// The base formats the NUMA configuration for as many pools as QFSPools reports.
		return ((BitmapPartitionedAggregateProviderBase) this.base)
				.getNumaConfiguration(QFSPools.getPoolCount());
	}

	/** @return the number of points cumulated on all partitions */
	@SuppressWarnings("unused")
	public long getTotalNbOfPoints() {
		long nb = 0L;
		for (int p = 0; p < this.getPartitionCapacity(); ++p) {
			MultiVersionBitmapAggregateProvider partition = getPartition(p);
			// An empty slot contributes zero, so the total covers only existing partitions.
			nb += partition == null ? 0L : partition.getNbOfPoints();
		}
		return nb;
	}

	/** @return the average number of points per existing partition */
	@SuppressWarnings("unused")
	public long getAverageNbOfPoints() {
		long nb = 0L;
		int count = 0;
		for (int p = 0; p < this.getPartitionCapacity(); ++p) {
			MultiVersionBitmapAggregateProvider partition = getPartition(p);
			if (partition != null) {
				nb += partition.getNbOfPoints();
				++count;
			}
		}
		// Averages over existing partitions only, using integer division. For example, partitions
		// with 10, 10 and 11 points give 31 / 3 = 10. With no partition it returns 0 instead of
		// dividing by zero.
		return count > 0 ? nb / count : 0;
	}

	/** @return the memory footprint of the point indexes of all partitions, in MB */
	@SuppressWarnings("unused")
	public long getTotalPointIndexSize() {
		long nb = 0L;
		for (int p = 0; p < this.getPartitionCapacity(); ++p) {
			MultiVersionBitmapAggregateProvider partition = getPartition(p);
			nb += partition == null ? 0L : partition.getPointIndex().getMemoryFootprint();
		}
		// Bytes are summed first and divided once, truncating. For example, two partitions of
		// 700,000 bytes give 1,400,000 / 1,048,576 = 1 MB, whereas dividing each partition
		// separately would give 0.
		return nb / MB;
	}

	/** @return the size of the bitmap indexes of all partitions, in MB */
	@SuppressWarnings("unused")
	public long getTotalBitmapIndexSize() {
		long nb = 0L;
		for (int p = 0; p < this.getPartitionCapacity(); ++p) {
			MultiVersionBitmapAggregateProvider partition = getPartition(p);
			nb += partition == null ? 0L : partition.getBitmapIndex().sizeInBytes();
		}
		// Same sum-then-divide pattern, using the bitmap index's sizeInBytes.
		return nb / MB;
	}

	/** @return the data size of the bitmap indexes of all partitions, in MB */
	@SuppressWarnings("unused")
	public long getTotalBitmapIndexDataSize() {
		long nb = 0L;
		for (int p = 0; p < this.getPartitionCapacity(); ++p) {
			MultiVersionBitmapAggregateProvider partition = getPartition(p);
			// The cast to QFSBitmapIndex is needed to reach dataSizeInBytes. A partition whose
			// bitmap index is another type would throw ClassCastException here.
			nb += partition == null ? 0L : ((QFSBitmapIndex) partition.getBitmapIndex()).dataSizeInBytes();
		}
		return nb / MB;
	}

	// ***********************************************************************************************************
	// ********************************************** CHUNKS *****************************************************
	// ***********************************************************************************************************

	@SuppressWarnings("unused")
	public String chunkStatistics() {
		// Renders the statistics merged across all partitions as text.
		return computeStatistics().buildMessage();
	}

	/**
	 * @return the statistics of the chunk data structures used to store
	 * the actual measure values in the partition vectors.
	 */
	public ChunkSetStatistics computeStatistics() {
		// Starts as null so that the first existing partition's statistics become the accumulator,
		// and later partitions are joined into it. It stays null when every slot is empty.
		ChunkSetStatistics stats = null;
		for (int p = 0; p < getPartitionCapacity(); ++p) {
			MultiVersionBitmapAggregateProvider partition = getPartition(p);

			if (partition != null) {
				if (null == stats)
					stats = partition.computeStatistics();
				else
					stats.join(partition.computeStatistics());
			}
		}
		return stats;
	}

	/**
	 * @return the number of allocated blocks per usage percentages,
	 * cumulated on all partitions, in 10 buckets.
	 */
	protected int[] getVectorsUsageHistogram() {
		// Ten buckets, so each covers ten percentage points of free slots.
		int[] hist = new int[10];
		IVector v = new ArrayIntegerVector(hist);
		for (int p = 0; p < getPartitionCapacity(); ++p) {
			MultiVersionBitmapAggregateProvider partition = getPartition(p);
			if (partition != null) {
				// Adds each partition's histogram element-wise through v. v was built on hist,
				// which is what gets returned.
				v.plus(new ArrayIntegerVector(partition.getVectorsUsageHistogram()));
			}
		}
		return hist;
	}

	/**
	 * Prints the histogram of the vectors' blocks usage amount
	 * @see #getVectorsUsageHistogram()
	 * @return the string histogram
	 */
	@SuppressWarnings("unused")
	public String printVectorsUsageHistogram() {
		final int[] hist = getVectorsUsageHistogram();

		// With ten buckets the step is 100 / 10 = 10. A bucket count that does not divide 100
		// would leave the last label short of 100%.
		final int step = 100 / hist.length;
		final String stringHist =
				MultiVersionStoreMonitor.getStringHistogram(hist, "Percent free", "Number of blocks",
						new MultiVersionStoreMonitor.ILegendBuilder() {
					@Override
					public String legendFor(int value) {
						// For example, bucket 3 is labelled "30%-40%" and bucket 9 "90%-100%".
						return value*step + "%-" + (value+1)*step + "%";
					}
				});
		// Prints the histogram in the standard output.
		System.out.println(stringHist);

		// The same text that was printed to standard output is returned to the caller.
		return stringHist;
	}

	// ***********************************************************************************************************
	// ************************************************ MISC *****************************************************
	// ***********************************************************************************************************
	@Override
	public Collection<String> getMeasures() {
		// The measure names come from the bitmap base.
		return getBase().getMeasures();
	}
}
