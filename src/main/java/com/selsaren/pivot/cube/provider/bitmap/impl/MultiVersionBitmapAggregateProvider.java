/*
 * Multi-version aggregate provider over a BitmapAggregateProviderBase, which holds the point
 * index, bitmap index, point-to-aggregate mapping and aggregate store. New transactions and
 * versions are created against whatever base is current. rebuild() compacts the point index once
 * enough points have dropped out between the oldest and latest versions. It then swaps in a new
 * base and re-creates the version chain on it. The remaining methods expose monitoring attributes,
 * operations and sizes read from the current base.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.impl.AIntegerArray;
import com.selsaren.index.impl.IntegerArrayVersion;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionAggregateProvider;
import com.selsaren.store.IDroppableComponent;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.impl.ChunkSetStatistics;
import com.selsaren.store.impl.MultiVersionStoreMonitor;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * "Multi-version" Aggregate provider based on a point index and a bitmap index.
 */
public class MultiVersionBitmapAggregateProvider extends AMultiVersionAggregateProvider<
BitmapAggregateProviderBase,
BitmapAggregateProviderVersion,
BitmapAggregateProviderTransaction>  implements
IMultiVersionAggregateProvider,
IMonitoredComponent,
IRebuildable<BitmapAggregateProviderVersion>, IDroppableComponent{

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = MessagesCore.getLogger(MultiVersionBitmapAggregateProvider.class);

	/**
	 * Byte counts are divided by this with integer division, so anything under one megabyte
	 * reports as 0.
	 */
	protected static final int MB = 1024 * 1024;

	/** Plugin type */
	public static final String PLUGIN_TYPE = "BITMAP";

	/**
	 * Constructor, instantiate the default implementation of each internal component.
	 */
	public MultiVersionBitmapAggregateProvider(
			IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			Collection<String> measures,
			Properties properties,
			IFilteredDatastoreSelectionSession datastoreSession) {
		// Builds a fresh base from the given mapping, hierarchies, measures and properties, then
		// chains down to start at Epoch.INITIAL_EPOCH.
		this(new BitmapAggregateProviderBase(
				mapping,
				mvHierarchies,
				measures,
				properties,
				datastoreSession));
	}


	public MultiVersionBitmapAggregateProvider(
			IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			Collection<String> measures,
			Properties properties,
			IFilteredDatastoreSelectionSession datastoreSession,
			IEpoch initialEpoch) {
		// Same as above, but the chain starts at the caller's epoch instead of the initial one.
		this(new BitmapAggregateProviderBase(
				mapping,
				mvHierarchies,
				measures,
				properties,
				datastoreSession),initialEpoch);
	}

	public MultiVersionBitmapAggregateProvider(
			BitmapAggregateProviderBase base){
		this(base, Epoch.INITIAL_EPOCH);
	}

	public MultiVersionBitmapAggregateProvider(
			BitmapAggregateProviderBase base, IEpoch initialEpoch){
		super(base, initialEpoch);
	}

	@Override
	protected BitmapAggregateProviderTransaction createNewTransaction() {
		// Binds to the base current at call time, so transactions opened after a rebuild use the
		// replaced base.
		return new BitmapAggregateProviderTransaction(this.base);
	}

	@Override
	protected BitmapAggregateProviderVersion createVersion(IEpoch epoch, BitmapAggregateProviderTransaction transaction) {
		// The transaction argument is not used; the version gets only the epoch and the current
		// base.
		return new BitmapAggregateProviderVersion(epoch, this.base);
	}

	@Override
	public void compress(boolean destroyOnly) {
		BitmapAggregateProviderVersion latestVersion = (BitmapAggregateProviderVersion) this.getMostRecentVersion();
		// The most recent version's size is passed to the store as the bound for compression.
		base.aggregateStore.compress(latestVersion.getSize(), destroyOnly);
	}

	protected BitmapAggregateProviderBase getBase() {
		return base;
	}

	@Override
	public BitmapAggregateProviderVersion rebuild(CancellableCountedCompleter<?> completer) {
		// Start time, used for the elapsed milliseconds in the log message at the end.
		long t = System.nanoTime();

		BitmapAggregateProviderVersion oldestVersion = base.getOldestVersion();
		// When the oldest version has epoch 0, the following version is used instead. If none
		// exists, the method returns null and changes nothing. Otherwise both that version and its
		// mapping are marked as oldest so the chain begins there.
		if(oldestVersion.getEpochId() == 0) {
			/*
			 *  Version 0 is an empty dummy version: start from the
			 *  next version instead.
			 */
			oldestVersion = (BitmapAggregateProviderVersion) oldestVersion.getNext();
			if(oldestVersion == null) {
				// rebuilding one single version is useless
				return null;
			} else {
				oldestVersion.markAsOldestVersion();
				oldestVersion.pointToAggregateMapping.markAsOldestVersion();
			}
		}

		final BitmapAggregateProviderBase currentBase = base;
		final BitmapAggregateProviderVersion currentLatest = (BitmapAggregateProviderVersion) latest;

		// build mask of the true points to be kept
		final ChunkedBitmap validPointToAggIndexes = AIntegerArray.extractValidIndexes(
				oldestVersion.pointToAggregateMapping, 
				currentLatest.pointToAggregateMapping);

		// The old point count is taken from the point index before any cloning; it is the
		// denominator of the ratio below.
		final int oldSize = base.pointIndex.size();
		final int numValidIndexes = (int) SquashUtil.countTrue(validPointToAggIndexes);

		// Fraction of points that would be dropped. For example, oldSize 1000 with 700 valid
		// indexes gives 0.3. With rebuildLimit 20, the threshold is 0.2, so the rebuild goes
		// ahead. With 900 valid indexes the ratio is 0.1, and the method returns null.
		double compressRatio = 1 - numValidIndexes / (double) oldSize;

		if (compressRatio < base.rebuildLimit/100d){
			return null;
		}

		// The mapping is rebuilt with only the valid indexes. The left side is the new
		// multi-version array and the right side is its oldest version.
		final IPair<MultiVersionIntegerArray, IntegerArrayVersion> rebuiltPair =
				currentBase.pointToAggregateMapping.rebuild(validPointToAggIndexes, oldSize, numValidIndexes);
		IntegerArrayVersion newOldestPointToAggV       = rebuiltPair.getRight();
		MultiVersionIntegerArray newPointToAggMultiV   = rebuiltPair.getLeft();

		// Rebuild the point index
		ColumnarIntegerArrayDictionary  newPointIndex        = currentBase.pointIndex.clone(validPointToAggIndexes);	
		// The new base comes from the registered plugin for this provider's type. It is built from
		// the old base, the cloned point index and the rebuilt mapping, and a discard procedure
		// bound to it is set on the new mapping.
		BitmapAggregateProviderBase     trueNewBase          = (BitmapAggregateProviderBase) Registry
				.<BitmapAggregateProviderBase>getExtendedPlugin(IAggregateProviderBase.class)
				.valueOf(getType())
				.create(currentBase, newPointIndex, newPointToAggMultiV);
		// Handle the discarded rows
		newPointToAggMultiV.setDiscardProcedure(new BitmapAggregateProviderBase.DiscardedRowsProcedure(trueNewBase));

		// Re-creates the version chain on the new base, starting from the oldest version and using
		// the rebuilt oldest mapping version.
		BitmapAggregateProviderVersion trueNewOldestVersion = BitmapAggregateProviderVersion.createVersionsByChangingBase(
				oldestVersion,
				trueNewBase,
				newOldestPointToAggV);

		// Replace the versions by the rebuilt versions in the base and the MvAggregateProvider
		trueNewBase.setOldestVersion(trueNewOldestVersion);

		// The base is replaced before the log line below, so base there reads the new point count
		// and currentBase reads the old one.
		this.base = trueNewBase;

		// Latest becomes the head of the rebuilt chain; the version returned is its oldest.
		this.setLatest(SquashUtil.<BitmapAggregateProviderVersion>getHead(trueNewOldestVersion));
		LOGGER.log(Level.INFO, "Rebuild operation (from " + currentBase.pointIndex.size() + " to " + base.pointIndex.size() + " points) in " + (System.nanoTime()-t)/1000000L + "ms");

		return trueNewOldestVersion;
	}


	/**
	 * Navigates through both version lists, asserting that they have the same length
	 * and that their versions have the same epochs.
	 * 
	 * @param first The first version list.
	 * @param second The second version list.
	 * @return always true
	 */
	public static boolean checkSameEpoch(ISquashableAggregateProviderVersion first, ISquashableAggregateProviderVersion second) {
		// Walks both lists in step. Every check is an assert, so with assertions off it only
		// traverses. Returning true lets the call sit inside an assert statement.
		while (first != null) {
			assert second != null && (first.getEpochId() == second.getEpochId()) : first + " " + second;
			first = first.getNext();
			second = second.getNext();
		}
		assert second == null;
		return true;
	}


	@Override
	public void drop() {
		// Clears the references to the latest version and the transaction, then drops the base's
		// point-to-aggregate mapping.
		latest = null;
		transaction = null;
		base.pointToAggregateMapping.drop();
	}
	
	/**
	 * Shared static list of the six monitored attributes, each a display label paired with a key.
	 */
	protected static final List<IProperty> availableAttributes = Arrays.asList(
	        new IProperty[] {
	        		new Property("Type", "type"),
	                new Property("Epoch of latest version", "LatestEpoch"),
	                new Property("Number of Points", "nbOfPoints"),
	                new Property("Size of Point Index (MB)", "pointIndexSize"),
	                new Property("Size of Bitmap Index (MB)", "bitmapIndexSize"),
	                new Property("Size of Bitmap Index (data only, MB)", "bitmapIndexDataSize")	                
	        });
	
	@Override
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		// Declares the two public no-argument methods below that return String as monitored
		// operations.
		return Arrays.asList(
		        new IOperationInfo[] { 
		        		new OperationInfo(
		        				"printVectorsUsageHistogram",
		        				"Print the histogram of the percentage of free slots in vector blocks.", 
		        				new String[0], 
		        				new Class<?>[0],
		        				String.class),
		        		new OperationInfo(
		        				"chunkStatistics",
		        				"Compute chunks statistics", 
		        				new String[0], 
		        				new Class<?>[0],
		        				String.class)});
	}
	
	public String chunkStatistics() {
		return computeStatistics().buildMessage();
	}
	
	public ChunkSetStatistics computeStatistics() {
		// Statistics are computed only up to the most recent version's size.
		return base.aggregateStore.computeStatistics(((BitmapAggregateProviderVersion) this.getMostRecentVersion()).getSize());
	}

	public int[] getVectorsUsageHistogram(){
		return base.aggregateStore.getVectorsUsageHistogram();
	}

	public String printVectorsUsageHistogram(){
		int[] hist = getVectorsUsageHistogram();
		// Integer percent width of each bucket. For example, 10 buckets give step 10, so bucket 3
		// is labelled "30%-40%".
		final int step = 100/hist.length;
		String stringHist = MultiVersionStoreMonitor.getStringHistogram(
				hist,
				"Percent free",
				"Number of blocks",
				new MultiVersionStoreMonitor.ILegendBuilder() {
					@Override
					public String legendFor(int value) {
						return "" + (value * step) + "%-" + ((value+1) * step) + "%";
					}
				});
		// The histogram is printed to standard output and also returned to the caller.
		System.out.println(stringHist);
		return stringHist;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}
	
	/**
	 * @return the managed point index
	 */
	public ColumnarIntegerArrayDictionary getPointIndex() {
		return ((BitmapAggregateProviderBase) base).pointIndex;
	}	
	
	/**
	 * @return the bitmap index corresponding to the point index
	 */
	public IBitmapIndex getBitmapIndex() {
		return ((BitmapAggregateProviderBase) base).bitmapIndex;
	}

	/**
	 * @return how many points are managed by the point index
	 */		
	public int getNbOfPoints() {
		return getPointIndex().size();
	}
	
	/**
	 * @return size in megabytes of point index managed by current instance
	 */	
	public long getPointIndexSize() {
		// Footprint in bytes divided down to whole megabytes.
		return getPointIndex().getMemoryFootprint() / MB;
	}
	
	public long getBitmapIndexSize() {
		return  getBitmapIndex().sizeInBytes() / MB;
	}
	
	/**
	 * @return size in megabytes of the underlying datastructures for the bitmap index backing up the point index
	 */	
	public long getBitmapIndexDataSize() {
		// Requires the bitmap index to be a QFSBitmapIndex; any other implementation fails the
		// cast.
		return ((QFSBitmapIndex) getBitmapIndex()).dataSizeInBytes() / MB;
	}
	
	public int[] getNumFreedRows(){
		return base.aggregateStore.getNumFreedRows();
	}	
}
