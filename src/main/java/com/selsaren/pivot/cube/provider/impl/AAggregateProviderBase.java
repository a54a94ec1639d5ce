package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.impl.TransactionalBase;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Abstract aggregate provider base holding the mapping, the hierarchies and the measures of a cube.
 */
public abstract class AAggregateProviderBase
		extends TransactionalBase<ISquashableAggregateProviderVersion>
		implements IAggregateProviderBase {


	/** serial version UID */
	private static final long serialVersionUID = 2755049557981392781L;

	/** 1048576: number of byte in a MegaByte */
	protected static final int MB = 1048576;

	/**
	 * The property specifying the size of the underlying chunks.
	 */
	public static final String CHUNK_SIZE = "chunkSize";

	/**
	 * The property specifying the size of the underlying blocks of the vectors.
	 */
	public static final String VECTOR_BLOCK_SIZE = "vectorsBlockSize";

	/**
	 * The property specifying the ratio of reused slots per allocated blocks of the vectors
	 * under which a vector will be compacted.
	 */
	public static final String VECTORS_COMPACT_LIMIT = "vectorsCompactionLimit";

	/**
	 * The property specifying the ratio of modified leaf locations over the total number of leaf locations,
	 * over which the aggregates must be rebuilt from scratch.
	 */
	public static final String REBUILD_LIMIT = "rebuildLimit";

	/**
	 * The property specifying the range sharing limit.
	 * An integer value is expected; for compatibility a boolean is also accepted
	 * (<code>true</code> means {@link #DEFAULT_RANGE_SHARING}, <code>false</code> means 0).<br>
	 * The <i>default</i> value is {@link #DEFAULT_RANGE_SHARING}.
	 */
	public static final String RANGE_SHARING = "rangeSharing";

	/**
	 * Default range sharing for aggregates.
	 */
	public static final String DEFAULT_RANGE_SHARING = Integer.toString(1000000);

	/**
	 * Property that is not supported any more: its presence makes the constructor fail.
	 * Use {@link #RANGE_SHARING} with an integer value instead.
	 */
	@Deprecated
	public static final String RANGE_LIMIT = "rangeLimit";

	/**
	 * The property specifying whether the times taken to build the indexes shall be printed into the console.
	 */
	public static final String PRINT_TIMINGS = "printTimings";

	/**
	 * Aggregated measures of the measure hierarchy.
	 */
	protected final List<IAggregatedMeasure<?, ?>> measures;
	/** Measures provider map: name &lt;-&gt; aggregated measure */
	protected final IMeasuresProvider measuresProvider;

	protected static final transient Logger logger = MessagesCore.getLogger(AAggregateProviderBase.class);

	protected final IHierarchicalMapping mapping;
	protected final List<? extends IMultiVersionHierarchy> mvHierarchies;
	protected final IMultiVersionMeasureHierarchy measureHierarchy;

	protected final Properties properties;

	/** The associated pivot context */
	protected IActivePivotContext context;

	/** Range sharing limit */
	protected volatile int rangeSharingLimit;

	protected static final int DEFAULT_CHUNK_SIZE = Chunks.DEFAULT_CHUNK_SIZE;

	/** Default size of the blocks of the underlying vectors */
	public static final int DEFAULT_VECTOR_BLOCK_SIZE = Vectors.DEFAULT_BLOCK_SIZE;

	/**
	 * @deprecated not used any more. Default limit for in place compaction of the underlying vectors
	 */
	@Deprecated
	public static final double DEFAULT_VECTORS_COMPACT_LIMIT = Vectors.COMPACTION_LIMIT;

	/** prints out time it took to update the index */
	public boolean printTimings = false;

	/**
	 * Constructor.
	 *
	 * @param mapping the mapping
	 * @param mvHierarchies the hierarchies of the cube
	 * @param properties Arbitrary list of properties. May be <code>null</code>, interpretation depends on actual type of aggregate provider.
	 */
	public AAggregateProviderBase(
			IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			Properties properties) {

		// The first hierarchy must be the measure hierarchy, otherwise this cast fails. It is read
		// from the unfiltered list, before the restriction below.
		measureHierarchy = (IMultiVersionMeasureHierarchy) mvHierarchies.get(0);

		// A null argument becomes an empty Properties, so the property lookups below need no null
		// check.
		if (properties == null) {
			this.properties = new Properties();
		} else {
			this.properties = properties;
		}

		this.mapping = mapping;

		// Hierarchies as defined by the mapping.
		final List<? extends IHierarchyInfo> hierarchiesFromMapping = mapping.getHierarchies();
		// If there are extra hierarchies, let's remove them from the hierarchies.
		if (hierarchiesFromMapping.size() != mvHierarchies.size()) {
			// Filtering happens only when the sizes differ and keeps the input order. When the
			// sizes match, the list is kept as given without checking membership.
			final List<IMultiVersionHierarchy> restrictedMvHierarchies = new ArrayList<>(mvHierarchies.size());

			for (IMultiVersionHierarchy mvHier : mvHierarchies) {
				if (hierarchiesFromMapping.contains(mvHier.getHierarchyInfo())) {
					restrictedMvHierarchies.add(mvHier);
				}
			}
			this.mvHierarchies = restrictedMvHierarchies;
		} else {
			this.mvHierarchies = mvHierarchies;
		}

		// This must run after measureHierarchy is set, which it reads. Because it is called from
		// the constructor, an override runs before subclass fields are initialized.
		this.measures = getAggregatedMeasureList();
		this.measuresProvider = new SimpleMeasuresProvider(MeasuresUtil.indexMeasuresByName(this.measures));

		// The legacy rangeLimit property is rejected
		if (this.properties.containsKey(RANGE_LIMIT)) {
			// The mere presence of the key fails construction, whatever its value.
			throw new IllegalArgumentException("The rangeLimit property is not supported any more. Please use the rangeSharing property that now accepts an integer value.");
		}

        // eventually convert old boolean parameter
        final String rangeSharingAsString = this.properties.getProperty(RANGE_SHARING, DEFAULT_RANGE_SHARING);
        try {
            // "5000" gives 5000, and negative integers are kept as given. "true" in any case gives
            // 1000000. "false" or any other non-integer text gives 0, because Boolean.parseBoolean
            // only accepts "true".
            this.rangeSharingLimit = Integer.parseInt(rangeSharingAsString);
        } catch (NumberFormatException e) {
            // Try to interpret as boolean
            final boolean rangeSharingAsBoolean = Boolean.parseBoolean(rangeSharingAsString);
            this.rangeSharingLimit = rangeSharingAsBoolean ? Integer.parseInt(DEFAULT_RANGE_SHARING) : 0;
        }

		// Only "true", ignoring case, enables timings; any other value leaves them off.
		this.printTimings = Boolean.parseBoolean(this.properties.getProperty(PRINT_TIMINGS, "false"));
	}

	/**
	 * @return the list of aggregated measures registered in the MeasureHierarchy.
	 */
	protected List<IAggregatedMeasure<?, ?>> getAggregatedMeasureList() {
		// Measures are collected in level order, then member order; this order is the order of the
		// measures list.
		List<IAggregatedMeasure<?, ?>> measures = new ArrayList<>();
		for(IMeasureLevel level: measureHierarchy.getLevels()){
			for(IMember member: level.getMembers()){
				if(member instanceof IAggregatedMeasure){
					measures.add((IAggregatedMeasure<?, ?>)member);
				}
			}
		}
		return measures;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.mapping;
	}

	public Properties getProperties() { return this.properties; }

	/**
	 * @return the most recent version of each hierarchy
	 */
	public List<? extends IHierarchyVersion> getLatestHierarchies() {
		final List<IHierarchyVersion> result = new ArrayList<>(mvHierarchies.size());

		for (IMultiVersionHierarchy d : mvHierarchies){
			result.add(d.getMostRecentVersion());
		}

		return result;
	}

	/**
	 * Generates all the locations that are affected by an update for the given location :
	 *	base locations if analysis levels are present
	 *	updated location otherwise
	 *
	 * @param leafLocation affected location
	 * @param hierarchies hierarchies representation for the versions (at the time of the facts store update)
	 *
	 * @return the list of all locations generated
	 */
	protected Set<ILocation> generateAllLocations(ILocation leafLocation, List<? extends IHierarchy> hierarchies) {
		// get the analysis levels from the mapping
		List<ILevelInfo> analysisLevels = getAnalysisLevels(mapping);
		Set<ILocation> locations = null;

		// getAnalysisLevels returns null rather than an empty list when there are no analysis
		// levels, so both cases must be checked.
		if (analysisLevels != null && !analysisLevels.isEmpty()) {
			locations = new LocationSet();
			// always create a LocationExpandingIterator if there are analysis levels
			LocationExpandingIterator it = new LocationExpandingIterator(
					LocationUtil.createRangeLocation(analysisLevels, leafLocation),
					mapping,
					analysisLevels,
					hierarchies);
			it.setUnderlying(leafLocation);
			while(it.hasNext()){
				ILocation loc = it.next();
				classification2Locations(loc.arrayCopy(), locations);
			}
		} else {
			locations = classification2Locations(leafLocation.arrayCopy());
		}
		return locations;
	}

	/**
	 * Returns the list of all analysis levels from the given hierarchical mapping.
	 * @param mapping
	 * @return the corresponding list of analysis levels, or <code>null</code> if there is none
	 */
	protected List<ILevelInfo> getAnalysisLevels(IHierarchicalMapping mapping) {
		// no analysis levels in the mapping
		if (mapping.getStandardCoordinateCount() == mapping.getCoordinateCount()) {
			// The null return, rather than an empty list, signals "no analysis levels".
			return null;
		}

		// analysis levels in the mapping
		List<ILevelInfo> levels = new ArrayList<>();
		// get the coordinates which mimic analysis hierarchy levels
		for (int c = mapping.getStandardCoordinateCount(); c < mapping.getCoordinateCount(); c++) {
			// Analysis coordinates follow the standard ones: with 5 standard and 7 total
			// coordinates, indices 5 and 6 are used.
			levels.add(mapping.getLevelInfo(c));
		}
		return levels;
	}

	/**
	 * Transforms a member classification into a set of locations.
	 *
	 * @param classification an array representing a cartesian product (ie will generate (classification[0].len X classification[1].len ...) locations)
	 * @return list of locations
	 */
	protected Set<ILocation> classification2Locations(Object[][] classification){
		final Set<ILocation> locations = new LocationSet();

		classification2Locations(classification, locations);
		return locations;
	}

	/**
	 * Transforms a member classification into a set of locations.
	 *
	 * @param classification an array representing a cartesian product (ie will generate (classification[0].len X classification[1].len ...) locations)
	 * @param locations the set of locations to be filled
	 */
	protected void classification2Locations(Object[][] classification, Set<ILocation> locations){
		// the index of coordinates that we iterate on
		TIntArrayList hierarchies = new TIntArrayList(classification.length);
		// Null rows are skipped while iterating and stay null in every generated location.
		for(int h = 0, numHierarchies = classification.length; h < numHierarchies; h++ ){
			if(classification[h] != null){
				hierarchies.add(h);
			}
		}

		// number of hierarchies to iterate on
		int NUM_HIERS = hierarchies.size();
		int FIRST_HIER = hierarchies.getQuick(0);

		// position of the pointer for each hierarchy
		int[] pos = new int[NUM_HIERS];

		// Odometer over the non-null rows: each location takes the first pos[i]+1 entries of row
		// i. For {{a,b},{x,y}} the positions run (0,0),(0,1),(1,0),(1,1) and yield [a][x],
		// [a][x,y], [a,b][x], [a,b][x,y].
		while(pos[0]< classification[FIRST_HIER].length){
			// we always increment the position for the 1st hierarchy, so when it ends the algorithm ends
			Object[][] newarr = new Object[classification.length][];
			for(int i = 0; i < NUM_HIERS ; i++){
				int h = hierarchies.get(i);
				// A fresh array per location, so later changes to pos do not alter locations
				// already added.
				Object[] arr = new Object[pos[i] + 1];
				System.arraycopy(classification[h], 0, arr, 0, pos[i]+1);
				newarr[h] = arr;
			}
			locations.add(new Location(newarr));

			// at least 1 to increment, we'll be recursive for the remaining ones
			int pow = 1;

			// The last row advances first. A row wrapping to 0 carries one step to the row before
			// it; the first row is excluded here.
			for(int i = NUM_HIERS -1 ; pow >0 && i >0; i--){
				int h = hierarchies.get(i);
				pos[i] = (pos[i] + pow) % classification[h].length;
				pow = pos[i] == 0 ? 1 : 0;
			}

			// The first row only advances when the carry reaches it; the loop ends once it has
			// passed its last entry.
			pos[0] += pow;
		}
	}

	//// Modification of properties

	public void setContext(IActivePivotContext context) {
		this.context = context;
	}

	@Override
	public IActivePivotContext getContext() {
		return this.context;
	}

	public void setRangeSharingLimit(int rangeLimit) {
		// The field is volatile, so a new limit becomes visible to other threads without locking.
		this.rangeSharingLimit = rangeLimit;
	}

	@Override
	public int getRangeSharingLimit() {
		return rangeSharingLimit;
	}
}
