package com.syvirel.biz.pivot.cube.impl;

import com.selsaren.heap.impl.MaxHeapLongWithIndices;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.transaction.feed.IDataFeedHolderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multi version cube. Manages a latest version cube base and a set of
 * immutable cube versions.
 *
 * @see ICube
 * @see IMultiVersionCube
 *
 */
@com.syvirel.fwk.QuartetType(intf = IMultiVersionCube.class, description = "Multi-version cube")
public class MultiVersionCube extends ATransactionalMultiVersion<CubeBase, CubeTransaction, CubeVersion> implements IMultiVersionCube {

    /** Logger */
	protected static final transient Logger logger = MessagesCore.getLogger(MultiVersionCube.class);

	/** Timers property */
	public static final String TIMER_MULTIVERSIONHIERARCHIES = "hierarchies";

    /** Cube ID */
	protected final String cubeId;

    /**
     * Number of slowest hierarchies to log at each commit (0 disables the logging).
     */
	protected volatile int topK = 0;

	/**
	 * Constructor.
	 *
	 * @param id The cube ID.
	 * @param dimensions The cube dimensions.
	 * @param aggregateProvider The aggregate provider.
	 * @param feedHolderFactory The factory for {@link IDatastoreSchemaFeedHolder} (version)
	 */
	public MultiVersionCube(
		String id,
		List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
		IMultiVersionGlobalAggregateProvider aggregateProvider,
		IDataFeedHolderFactory feedHolderFactory) {
		this(id, new CubeBase(dimensions, aggregateProvider,feedHolderFactory));
	}

    /**
     * Constructor.
     *
     * @param id The cube ID.
     * @param dimensions The cube dimensions.
     * @param aggregateProvider The aggregate provider.
     */
    public MultiVersionCube(
        String id,
        List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
        IMultiVersionGlobalAggregateProvider aggregateProvider) {
        this(id, dimensions, aggregateProvider, new FeedHolderFactory(dimensions, aggregateProvider));
    }

	/**
	 * Constructor.
	 *
	 * @param id The cube ID.
	 * @param dimensions The cube dimensions.
	 * @param aggregateProvider The aggregate provider.
	 * @param epoch The initial epoch.
	 */
	public MultiVersionCube(
		String id,
		List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
		IMultiVersionGlobalAggregateProvider aggregateProvider,
		IEpoch epoch) {
		this(id, dimensions, aggregateProvider, new FeedHolderFactory(dimensions,aggregateProvider),epoch);
	}

	/**
	 * Constructor.
	 *
	 * @param id The cube ID
	 * @param dimensions The cube dimensions
	 * @param aggregateProvider The aggregate provider
	 * @param feedHolderFactory The factory for {@link IDatastoreSchemaFeedHolder} (version)
	 * @param epoch The initial epoch
	 */
	public MultiVersionCube(
		String id,
		List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
		IMultiVersionGlobalAggregateProvider aggregateProvider,
		IDataFeedHolderFactory feedHolderFactory,
		IEpoch epoch) {
		this(id, new CubeBase(dimensions, aggregateProvider, feedHolderFactory), epoch);
	}

    /**
     * Constructor.
     *
     * @param id The cube ID
     * @param base The cube base.
     */
    public MultiVersionCube(
        String id,
        CubeBase base) {
        this(id, base, Epoch.INITIAL_EPOCH);
    }

	/**
	 * Constructor.
	 *
	 * @param id The cube ID
	 * @param base The cube base.
	 * @param epoch The initial epoch
	 */
	public MultiVersionCube(
		String id,
		CubeBase base,
		IEpoch epoch) {
		super(base, epoch);

		this.cubeId = id;

        // Setup timers
        for(IMultiVersionHierarchy h : base.mvHierarchies){
            StopWatch.get().setChild(getTimer(h.getHierarchyInfo()), TIMER_MULTIVERSIONHIERARCHIES);
        }
        StopWatch.get().setPureSum(TIMER_MULTIVERSIONHIERARCHIES);
	}

	@Override
	protected CubeTransaction createNewTransaction() {
		// Each transaction asks the factory for its own feed holder at the moment it is opened.
		return new CubeTransaction(base, base.feedHolderFactory.create());
	}

    @Override
	protected CubeVersion createVersion(IEpoch epoch, CubeTransaction transaction) {

		// A version pairs the provider's most recent version with each dimension's most recent
		// version, and all of them must belong to the epoch being created.
		final ISquashableGlobalAggregateProviderVersion provider = base.aggregateProvider.getMostRecentVersion();
		// A provider at another epoch would mix data from two epochs in one version, so the
		// version is refused.
		if (epoch.getId() != provider.getEpochId()) {
			throw new IllegalStateException("Cube epoch=" + epoch + ", provider epoch=" + provider.getEpochId());
		}

		final List<IDimensionVersion<? extends IHierarchyVersion>> dimensions = new ArrayList<>(base.dimensions.size());
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> mvDim : base.dimensions) {
			dimensions.add(mvDim.getMostRecentVersion());
		}

		return new CubeVersion(epoch, base, dimensions, provider);
	}

	@Override
	public CubeVersion commit(IEpoch epoch) {
		// Timings are logged only after the version is built. They are logged only when FINE is
		// enabled and logTimings(int) has set topK above 0.
		CubeVersion v = super.commit(epoch);

		// When nothing is logged the hierarchy timers are not cleared, so they keep accumulating
		// across commits until the next logged commit.
		if (logger.isLoggable(Level.FINE)) {
			if (topK > 0) // User has requested logging
				logger.log(Level.FINE, logTimings(epoch, topK));
		}

		return v;
	}

	/* SnapshotCube */

	@Override
	public List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions() {
		// These are read-only views over the base lists: later changes to the base show through,
		// but writes are rejected.
		return Collections.unmodifiableList(base.dimensions);
	}

	@Override
	public List<? extends IMultiVersionHierarchy> getHierarchies() {
		return Collections.unmodifiableList(base.mvHierarchies);
	}

	@Override
	public IMultiVersionGlobalAggregateProvider getAggregateProvider() {
		return base.aggregateProvider;
	}

	@Override
	public void compress(boolean destroyOnly) {
		base.aggregateProvider.compress(destroyOnly);
	}

	/* Monitoring */

    @Override
    public String logTimings(int topK) {
        // This only stores topK. The timings themselves are written by the next commit, at FINE
        // level.
        this.topK = topK;
        return "Timings will be printed if the log Level is set to "+Level.FINE+".";
    }

	/**
	 * Reads and then clears every hierarchy timer, so each report covers the time since the
	 * previous report. commit only calls this with topK above 0.
	 */
	protected String logTimings(IEpoch epoch, int topK) {
		final MaxHeapLongWithIndices heap = new MaxHeapLongWithIndices(topK);

		Long sum = 0L;

		// Compute hierarchies total. Find topK.
		for (int i = 0; i < base.mvHierarchies.size(); i++) {
			final IHierarchyInfo hierachyInfo = base.mvHierarchies.get(i).getHierarchyInfo();
			final ITimer timer = StopWatch.get().getTimer(getTimer(hierachyInfo));

			if (timer != null) {
				final long duration = timer.getCumulatedDuration();

				final int s = heap.size();
				// The heap holds at most topK entries, each duration paired with its hierarchy
				// index i. Once the heap is full, its top entry is polled before the new one is
				// added.
				if (s < topK || duration > heap.peek()) {
					if (s == topK)
                        heap.poll();
                    heap.add(duration, i);
				}

				// The total counts every hierarchy that has a timer, not only those kept in the
				// heap.
				sum += duration;

                timer.clearAccumulated();
			}
		}

        // Print
        final StringBuilder sb = new StringBuilder();

        addStatitics(
            sb,
            "Hierarchy transaction times in " +
                cubeId +
                ": Total (Epoch=" +
                epoch.getId() +
                ")",
            sum,
            true
        );

        // The size is captured first because poll shrinks the heap inside the loop.
        final int heapSize = heap.size();
        for (int i = 0; i < heapSize; i++) {
            // The index must be read before poll removes its entry.
            final int index = heap.peekIndex();
            final long duration = heap.poll();
            final IHierarchyInfo hierInfo = base.mvHierarchies.get(index).getHierarchyInfo();
            // The Measures hierarchy is left out of the listing, but its time stays in the total.
            if(!"Measures".equals(hierInfo.getName())) {
                addStatitics(
                    sb,
                    hierInfo.getName() +
                        " [dim " +
                        hierInfo.getDimensionInfo().getName() +
                    "]",
                    duration,
                    true
                );
            }
        }

		return sb.toString();
	}

	/**
	 * Only the name is used as the key, so it must match the key used when the timers were
	 * registered in the constructor.
	 */
	public static String getTimer(IHierarchyInfo hierarchyInfo) {
		return hierarchyInfo.getName();
	}

	/**
	 * Durations are divided by 1,000,000 before the "ms" label, so they are taken as nanoseconds:
	 * 2,500,000 prints 2.5 ms. Every entry ends with "; ".
	 */
	protected void addStatitics(StringBuilder sb, String name, long duration, boolean separator) {
	    sb
	        .append(name)
            .append(": ")
            .append(((double) duration / 1000000))
            .append(" ms")
            .append("; ");
	}

}
