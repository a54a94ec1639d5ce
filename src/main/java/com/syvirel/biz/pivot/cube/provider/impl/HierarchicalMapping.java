package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.store.record.IDictionarizedRecordProperty;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.fwk.IProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link IHierarchicalMapping}: the coordinates of the points of the
 * aggregate providers of a cube.
 * <p>
 * Hierarchy 0 is the measure hierarchy, which has no coordinate; the hierarchy at index
 * <code>h</code> (from 1) is the hierarchy <code>h - 1</code> of the locations. Each level of an
 * axis hierarchy but its ALL level is a coordinate: first the standard levels (read from the
 * contributions by their accessors), then the analysis levels. A point holds, for each
 * coordinate, the position of the member in the dictionary of the coordinate, or -1 when the
 * point does not express the level (it is above it, or takes any member of it).
 */
public class HierarchicalMapping implements IHierarchicalMapping {
	private static final long serialVersionUID = -4734590134815052009L;

	/** The value of a coordinate a point does not express. */
	public static final int NOT_EXPRESSED = -1;

	/** The discriminator of the members of the ALL levels. */
	public static final String ALL_MEMBER = ILevel.ALLMEMBER;

	/** The infos of the hierarchies, by index. */
	protected final List<IHierarchyInfo> hierarchies;

	/** The levels of each hierarchy, by hierarchy index. */
	protected final List<List<ILevelInfo>> levels;

	/** Whether each hierarchy has an ALL level. */
	protected final boolean[] hasAll;

	/** Hierarchy index -&gt; level index -&gt; coordinate, -1 for a level without coordinate. */
	protected final int[][] coordinates;

	/** The hierarchy index of each coordinate. */
	protected final int[] coordinateHierarchies;

	/** The level index of each coordinate. */
	protected final int[] coordinateLevels;

	/** The number of standard coordinates (they come first). */
	protected final int standardCoordinateCount;

	/** The accessors of the standard coordinates. */
	protected final IProperty[] accessors;

	/** The dictionaries of the coordinates. */
	protected final IDictionary<Object>[] dictionaries;

	/** Whether the mapping may add members to the dictionary of each coordinate. */
	protected final boolean[] writable;

	/** The aggregated measures of the cube. */
	protected final List<IAggregatedMeasure<?, ?>> aggregatedMeasures;

	/** Selection field name -&gt; datastore expression, may be null. */
	protected final Map<String, String> fieldExpressions;

	/** Selection field name -&gt; field, may be null. */
	protected final Map<String, IField> fieldMap;

	/**
	 * Builds the mapping of hierarchies whose dictionaries are all its own.
	 *
	 * @param hierarchies the hierarchies, the measure hierarchy first
	 */
	public HierarchicalMapping(List<? extends IHierarchy> hierarchies) {
		this(hierarchies, null, null);
	}

	/**
	 * Builds the mapping of hierarchies read from a datastore: the standard levels read
	 * dictionarized fields with the dictionaries of the datastore.
	 *
	 * @param hierarchies the hierarchies, the measure hierarchy first
	 * @param fieldExpressions selection field name -&gt; datastore expression, may be null
	 * @param fieldMap selection field name -&gt; field, may be null
	 */
	@SuppressWarnings("unchecked")
	public HierarchicalMapping(List<? extends IHierarchy> hierarchies, Map<String, String> fieldExpressions, Map<String, IField> fieldMap) {
		this.fieldExpressions = fieldExpressions;
		this.fieldMap = fieldMap;
		// Either map being non-null is enough to read standard levels with the datastore
		// dictionaries.
		final boolean useDatastoreDictionaries = null != fieldExpressions || null != fieldMap;

		final int numHierarchies = hierarchies.size();
		this.hierarchies = new ArrayList<>(numHierarchies);
		this.levels = new ArrayList<>(numHierarchies);
		this.hasAll = new boolean[numHierarchies];
		this.coordinates = new int[numHierarchies][];
		this.aggregatedMeasures = new ArrayList<>();

		for (int h = 0; h < numHierarchies; h++) {
			final IHierarchy hierarchy = hierarchies.get(h);
			this.hierarchies.add(hierarchy.getHierarchyInfo());
			final List<ILevelInfo> hierarchyLevels = new ArrayList<>();
			for (ILevel level : hierarchy.getLevels()) {
				hierarchyLevels.add(level.getLevelInfo());
			}
			this.levels.add(Collections.unmodifiableList(hierarchyLevels));
			// Only level 0 is checked for the ALL classification.
			this.hasAll[h] = !hierarchyLevels.isEmpty()
					&& ILevelInfo.ClassificationType.ALL.equals(hierarchyLevels.get(0).getClassificationType());
			if (hierarchy instanceof IMeasureHierarchy) {
				for (IMeasureMember member : ((IMeasureHierarchy) hierarchy).retrieveMembers()) {
					if (member instanceof IAggregatedMeasure) {
						aggregatedMeasures.add((IAggregatedMeasure<?, ?>) member);
					}
				}
			}
		}

		// Standard coordinates first, then analysis coordinates.
		final List<int[]> standard = new ArrayList<>();
		final List<int[]> analysis = new ArrayList<>();
		// Starts at 1: the measure hierarchy at index 0 gets no coordinate.
		for (int h = 1; h < numHierarchies; h++) {
			final List<ILevelInfo> hierarchyLevels = levels.get(h);
			for (int l = 0; l < hierarchyLevels.size(); l++) {
				final ILevelInfo.ClassificationType type = hierarchyLevels.get(l).getClassificationType();
				if (ILevelInfo.ClassificationType.ALL.equals(type)) {
					continue;
				}
				if (type.isAnalysis()) {
					analysis.add(new int[] { h, l });
				} else {
					standard.add(new int[] { h, l });
				}
			}
		}
		// Standard coordinates take indices 0 to standardCoordinateCount - 1 and analysis ones
		// follow, and isStandardLevel and isAnalysisLevel rely on this order. For example, with
		// hierarchy 1 levels [ALL, a1 standard, a2 analysis] and hierarchy 2 levels [b1 standard],
		// coordinate 0 is a1, 1 is b1 and 2 is a2, and standardCoordinateCount is 2.
		this.standardCoordinateCount = standard.size();
		final List<int[]> all = new ArrayList<>(standard);
		all.addAll(analysis);
		final int numCoordinates = all.size();
		this.coordinateHierarchies = new int[numCoordinates];
		this.coordinateLevels = new int[numCoordinates];
		this.accessors = new IProperty[standardCoordinateCount];
		this.dictionaries = new IDictionary[numCoordinates];
		this.writable = new boolean[numCoordinates];
		for (int h = 0; h < numHierarchies; h++) {
			coordinates[h] = new int[levels.get(h).size()];
			// Levels left at -1 have no coordinate: the ALL levels and every level of the measure
			// hierarchy.
			Arrays.fill(coordinates[h], -1);
		}
		for (int c = 0; c < numCoordinates; c++) {
			final int h = all.get(c)[0];
			final int l = all.get(c)[1];
			coordinateHierarchies[c] = h;
			coordinateLevels[c] = l;
			coordinates[h][l] = c;
			final ILevelInfo levelInfo = levels.get(h).get(l);
			IProperty accessor = null;
			if (c < standardCoordinateCount) {
				accessor = accessor(levelInfo);
				accessors[c] = accessor;
			}
			// Only a standard level whose accessor is a dictionarized record property reads the
			// datastore dictionary. This mapping never adds to it, and mapInDictionary throws on a
			// member it lacks.
			if (useDatastoreDictionaries && accessor instanceof IDictionarizedRecordProperty) {
				dictionaries[c] = ((IDictionarizedRecordProperty) accessor).getDictionary();
				writable[c] = false;
			} else {
				// Any other coordinate gets a fresh dictionary that mapInDictionary fills. The
				// double cast only changes the generic type.
				dictionaries[c] = (IDictionary<Object>) (IDictionary<?>) new Dictionary<Object>();
				writable[c] = true;
			}
		}
	}

	/**
	 * Builds a mapping from its structures (see {@link #restrictMapping(Map)}).
	 *
	 * @param parent the mapping restricted
	 * @param keptHierarchies the index in the parent of each hierarchy kept, the measure hierarchy first
	 * @param levels the levels kept of each hierarchy kept
	 * @param keptCoordinates the {hierarchy index in this mapping, level index} of each coordinate kept, standard ones first
	 */
	protected HierarchicalMapping(HierarchicalMapping parent, int[] keptHierarchies, List<List<ILevelInfo>> levels, List<int[]> keptCoordinates) {
		this.fieldExpressions = parent.fieldExpressions;
		this.fieldMap = parent.fieldMap;
		// The levels list is kept as passed, not copied.
		this.levels = levels;
		this.aggregatedMeasures = parent.aggregatedMeasures;
		final int numHierarchies = keptHierarchies.length;
		this.hierarchies = new ArrayList<>(numHierarchies);
		this.hasAll = new boolean[numHierarchies];
		this.coordinates = new int[numHierarchies][];
		for (int h = 0; h < numHierarchies; h++) {
			hierarchies.add(parent.hierarchies.get(keptHierarchies[h]));
			hasAll[h] = parent.hasAll[keptHierarchies[h]];
			coordinates[h] = new int[levels.get(h).size()];
			Arrays.fill(coordinates[h], -1);
		}
		final int numCoordinates = keptCoordinates.size();
		this.coordinateHierarchies = new int[numCoordinates];
		this.coordinateLevels = new int[numCoordinates];
		int numStandard = 0;
		for (int[] kept : keptCoordinates) {
			// A kept coordinate is standard when it is standard in the parent. keptCoordinates
			// lists those first, so the first numStandard coordinates are the standard ones.
			if (parent.isStandardLevel(parent.coordinates[keptHierarchies[kept[0]]][kept[1]])) {
				numStandard++;
			}
		}
		this.standardCoordinateCount = numStandard;
		this.accessors = new IProperty[numStandard];
		@SuppressWarnings("unchecked")
		final IDictionary<Object>[] dics = new IDictionary[numCoordinates];
		this.dictionaries = dics;
		this.writable = new boolean[numCoordinates];
		for (int c = 0; c < numCoordinates; c++) {
			final int h = keptCoordinates.get(c)[0];
			final int l = keptCoordinates.get(c)[1];
			// h is the index in this mapping; keptHierarchies maps it back to the parent's
			// hierarchy index.
			final int parentCoordinate = parent.coordinates[keptHierarchies[h]][l];
			coordinateHierarchies[c] = h;
			coordinateLevels[c] = l;
			coordinates[h][l] = c;
			if (c < numStandard) {
				accessors[c] = parent.accessors[parentCoordinate];
			}
			// These are the same dictionary objects as the parent's, so a member mapped through
			// either mapping has the same position in both.
			dictionaries[c] = parent.dictionaries[parentCoordinate];
			writable[c] = parent.writable[parentCoordinate];
		}
	}

	/**
	 * The accessor of a standard level: the property of its field.
	 *
	 * @param levelInfo the level
	 * @return the accessor, null when the level has no field
	 */
	protected IProperty accessor(ILevelInfo levelInfo) {
		// The level's own field wins over an entry of fieldMap under the level name.
		final IField field = levelInfo.getField();
		if (null != field) {
			return field.getProperty();
		}
		if (null != fieldMap && fieldMap.containsKey(levelInfo.getName())) {
			return fieldMap.get(levelInfo.getName()).getProperty();
		}
		return null;
	}

	@Override
	public int getHierarchyCount() {
		return hierarchies.size();
	}

	@Override
	public List<? extends IHierarchyInfo> getHierarchies() {
		return Collections.unmodifiableList(hierarchies);
	}

	@Override
	public List<? extends ILevelInfo> getLevels(int hierarchyIndex) {
		return levels.get(hierarchyIndex);
	}

	@Override
	public List<? extends IAggregatedMeasure<?, ?>> getAggregatedMeasureMembers() {
		return Collections.unmodifiableList(aggregatedMeasures);
	}

	@Override
	public IHierarchyInfo getHierarchy(int hierarchyIndex) {
		return hierarchies.get(hierarchyIndex);
	}

	@Override
	public int getCoordinateCount() {
		return coordinateHierarchies.length;
	}

	@Override
	public int getStandardCoordinateCount() {
		return standardCoordinateCount;
	}

	@Override
	public int getHierarchyIndex(int coordinateIndex) {
		return coordinateHierarchies[coordinateIndex];
	}

	@Override
	public int getLevelIndex(int coordinateIndex) {
		return coordinateLevels[coordinateIndex];
	}

	@Override
	public int getCoordinate(int hierarchyIndex, int levelIndex) {
		final int[] hierarchyCoordinates = coordinates[hierarchyIndex];
		// A level index past the levels of the hierarchy gives -1 instead of an exception, as for
		// a level cut off by restrictMapping.
		return levelIndex < hierarchyCoordinates.length ? hierarchyCoordinates[levelIndex] : -1;
	}

	@Override
	public boolean hierarchyHasAll(int hierarchyIndex) {
		return hasAll[hierarchyIndex];
	}

	@Override
	public ILevelInfo getLevelInfo(int levelIndex) {
		// The argument is a coordinate index, not a level index within a hierarchy.
		return levels.get(coordinateHierarchies[levelIndex]).get(coordinateLevels[levelIndex]);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The restricted mapping keeps the measure hierarchy and the hierarchies the restrictions
	 * name, down to the level of index their value gives (all their levels for null), in the
	 * order of this mapping; the other hierarchies are left out.
	 */
	@Override
	public IHierarchicalMapping restrictMapping(Map<String, Map<String, Integer>> restrictions) {
		final int[] keptHierarchies = new int[hierarchies.size()];
		// Slot 0 keeps its default 0, the measure hierarchy, which is always kept. numKept is also
		// the index of the next kept hierarchy in the restricted mapping.
		int numKept = 1;
		final List<List<ILevelInfo>> keptLevels = new ArrayList<>(hierarchies.size());
		final List<int[]> keptStandard = new ArrayList<>();
		final List<int[]> keptAnalysis = new ArrayList<>();
		keptLevels.add(levels.get(0));
		for (int h = 1; h < hierarchies.size(); h++) {
			final IHierarchyInfo info = hierarchies.get(h);
			// A hierarchy is kept only when the restrictions hold its dimension name and, within
			// it, its hierarchy name, even with a null value.
			final Map<String, Integer> dimension = restrictions.get(info.getDimensionInfo().getName());
			if (null == dimension || !dimension.containsKey(info.getName())) {
				continue;
			}
			final List<ILevelInfo> hierarchyLevels = levels.get(h);
			final Integer deepest = dimension.get(info.getName());
			// The value is a level index, so depth is one more, capped at the level count. For
			// example, 1 on a hierarchy of 4 levels keeps levels 0 and 1, and null keeps all 4.
			final int depth = null == deepest ? hierarchyLevels.size() : Math.min(deepest + 1, hierarchyLevels.size());
			keptLevels.add(Collections.unmodifiableList(new ArrayList<>(hierarchyLevels.subList(0, depth))));
			for (int l = 0; l < depth; l++) {
				final int c = coordinates[h][l];
				// Levels without a coordinate are skipped. Kept coordinates are recorded with
				// numKept, the hierarchy index in the restricted mapping, not h.
				if (c >= 0) {
					(isStandardLevel(c) ? keptStandard : keptAnalysis).add(new int[] { numKept, l });
				}
			}
			keptHierarchies[numKept++] = h;
		}
		final List<int[]> kept = new ArrayList<>(keptStandard);
		kept.addAll(keptAnalysis);
		return new HierarchicalMapping(this, Arrays.copyOf(keptHierarchies, numKept), keptLevels, kept);
	}

	@Override
	public IProperty[] getAccessors() {
		// The internal array is returned, so writing into it changes this mapping.
		return accessors;
	}

	@Override
	public IDictionary<Object>[] getDictionaries() {
		// The internal array is returned, so replacing an element changes the dictionary this
		// mapping uses.
		return dictionaries;
	}

	@Override
	public int getHierarchyOrdinal(IHierarchyInfo hierarchy) {
		for (int h = 0; h < hierarchies.size(); h++) {
			final IHierarchyInfo info = hierarchies.get(h);
			// A hierarchy also matches on equal hierarchy and dimension names, which requires both
			// dimension infos to be non-null.
			if (info.equals(hierarchy)
					|| (info.getName().equals(hierarchy.getName()) && null != info.getDimensionInfo() && null != hierarchy.getDimensionInfo()
							&& info.getDimensionInfo().getName().equals(hierarchy.getDimensionInfo().getName()))) {
				return h;
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapInDictionary(int dictionaryIndex, Object object) throws IllegalArgumentException {
		// A writable dictionary maps the member, adding it when absent; a read-only one only looks
		// it up.
		if (writable[dictionaryIndex]) {
			return ((IWritableDictionary<Object>) dictionaries[dictionaryIndex]).map(object);
		}
		final int position = dictionaries[dictionaryIndex].getPosition(object);
		if (position < 0) {
			throw new IllegalArgumentException("The member " + object + " of the level " + getLevelInfo(dictionaryIndex)
					+ " is not in the dictionary of the datastore field it reads.");
		}
		return position;
	}

	@Override
	public boolean isDictionaryWritable(int dictionaryIndex) {
		return writable[dictionaryIndex];
	}

	@Override
	public int[][] locationToPoints(ILocation location) {
		return toPoints(location, getCoordinateCount());
	}

	@Override
	public int[][] locationToStandardPoints(ILocation location) {
		return toPoints(location, standardCoordinateCount);
	}

	/**
	 * The accepted positions of each coordinate of a location: one position for a member, the
	 * positions of the known members of a collection, -1 for any member or a level the location
	 * does not express.
	 *
	 * @param location the location
	 * @param numCoordinates the number of coordinates to convert
	 * @return the positions, null when a member of the location is unknown
	 */
	protected int[][] toPoints(ILocation location, int numCoordinates) {
		final int[][] points = new int[numCoordinates][];
		for (int c = 0; c < numCoordinates; c++) {
			// The location has no measure hierarchy, so its hierarchy indices are one lower.
			final int h = coordinateHierarchies[c] - 1;
			final int l = coordinateLevels[c];
			// Levels deeper than the location's path for that hierarchy are not expressed.
			if (l >= location.getLevelDepth(h)) {
				points[c] = new int[] { NOT_EXPRESSED };
				continue;
			}
			final Object coordinate = location.getCoordinate(h, l);
			if (null == coordinate) {
				points[c] = new int[] { NOT_EXPRESSED };
			} else if (coordinate instanceof Collection) {
				// Unknown members of a collection are dropped, which can leave an empty array: the
				// coordinate then accepts no position. A single unknown member instead makes the
				// whole result null.
				final Collection<?> members = (Collection<?>) coordinate;
				final int[] positions = new int[members.size()];
				int count = 0;
				for (Object member : members) {
					final int position = dictionaries[c].getPosition(member);
					if (position >= 0) {
						positions[count++] = position;
					}
				}
				points[c] = Arrays.copyOf(positions, count);
			} else {
				final int position = dictionaries[c].getPosition(coordinate);
				if (position < 0) {
					return null;
				}
				points[c] = new int[] { position };
			}
		}
		return points;
	}

	@Override
	public ILocation pointToLocation(int[] point) {
		// There is one path per axis hierarchy, since the measure hierarchy at index 0 is not part
		// of a location.
		final int numHierarchies = hierarchies.size() - 1;
		final Object[][] array = new Object[numHierarchies][];
		for (int h = 1; h <= numHierarchies; h++) {
			final List<ILevelInfo> hierarchyLevels = levels.get(h);
			final Object[] path = new Object[hierarchyLevels.size()];
			int depth = 0;
			for (int l = 0; l < hierarchyLevels.size(); l++) {
				// The ALL level has no coordinate, so the path starts with the ALL member.
				if (l == 0 && hasAll[h]) {
					path[depth++] = ALL_MEMBER;
					continue;
				}
				final int c = coordinates[h][l];
				// The path stops at the first level without a coordinate or value, so deeper
				// levels are never read. Coordinates past the end of a shorter point, such as a
				// standard one, count as not expressed.
				if (c < 0 || c >= point.length || point[c] < 0) {
					break;
				}
				path[depth++] = dictionaries[c].read(point[c]);
			}
			array[h - 1] = Arrays.copyOf(path, depth);
		}
		return new Location(array);
	}

	@Override
	public int[] patternToPoint(ILocationPattern pattern) {
		return locationToPoint(pattern.getReference());
	}

	@Override
	public int[] locationToPoint(ILocation location) {
		return locationToPoint(location, false);
	}

	@Override
	public int[] locationToStandardPoint(ILocation location) {
		return toPoint(location, standardCoordinateCount, false);
	}

	@Override
	public int[] locationToPoint(ILocation location, boolean strict) {
		return toPoint(location, getCoordinateCount(), strict);
	}

	/**
	 * The point of a location: the position of each member, -1 for any member (a wildcard or a
	 * collection) or a level the location does not express.
	 *
	 * @param location the location
	 * @param numCoordinates the number of coordinates to convert
	 * @param strict whether an unknown member is an error
	 * @return the point, null for an unknown member when not strict
	 * @throws IllegalArgumentException for an unknown member when strict
	 */
	protected int[] toPoint(ILocation location, int numCoordinates, boolean strict) {
		final int[] point = new int[numCoordinates];
		for (int c = 0; c < numCoordinates; c++) {
			final int h = coordinateHierarchies[c] - 1;
			final int l = coordinateLevels[c];
			if (l >= location.getLevelDepth(h)) {
				point[c] = NOT_EXPRESSED;
				continue;
			}
			final Object coordinate = location.getCoordinate(h, l);
			// Unlike toPoints, a collection is a wildcard here, so the point also covers members
			// outside it.
			if (null == coordinate || coordinate instanceof Collection) {
				point[c] = NOT_EXPRESSED;
			} else {
				final int position = dictionaries[c].getPosition(coordinate);
				if (position < 0) {
					if (strict) {
						throw new IllegalArgumentException("Unknown member " + coordinate + " of the level " + getLevelInfo(c)
								+ " in the location " + location);
					}
					return null;
				}
				point[c] = position;
			}
		}
		return point;
	}

	@Override
	public int[] extractDictionarizedCoordinates(ILocation location, int hierarchyIndex) {
		// The index is a coordinate of the mapping.
		final int c = hierarchyIndex;
		final int h = coordinateHierarchies[c] - 1;
		final int l = coordinateLevels[c];
		if (l >= location.getLevelDepth(h)) {
			return new int[] { NOT_EXPRESSED };
		}
		final Object coordinate = location.getCoordinate(h, l);
		if (null == coordinate) {
			return new int[] { NOT_EXPRESSED };
		}
		// Any value other than a collection is taken as a single member.
		final Collection<?> members = coordinate instanceof Collection ? (Collection<?>) coordinate : Collections.singleton(coordinate);
		final int[] positions = new int[members.size()];
		int count = 0;
		for (Object member : members) {
			final int position = dictionaries[c].getPosition(member);
			if (position >= 0) {
				positions[count++] = position;
			}
		}
		// Members no point has: a position no point holds either.
		return count == 0 ? new int[] { -2 } : Arrays.copyOf(positions, count);
	}

	@Override
	public boolean isAnalysisLevel(int levelIndex) {
		// Analysis coordinates follow the standard ones, up to the coordinate count.
		return levelIndex >= standardCoordinateCount && levelIndex < getCoordinateCount();
	}

	@Override
	public boolean isStandardLevel(int levelIndex) {
		// A negative index, such as the -1 of a level without a coordinate, is not standard.
		return levelIndex >= 0 && levelIndex < standardCoordinateCount;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("HierarchicalMapping [");
		for (int c = 0; c < getCoordinateCount(); c++) {
			if (c > 0) {
				sb.append(", ");
			}
			sb.append(c).append('=').append(hierarchies.get(coordinateHierarchies[c]).getName()).append('/')
					.append(levels.get(coordinateHierarchies[c]).get(coordinateLevels[c]).getName());
			if (!isStandardLevel(c)) {
				sb.append("(analysis)");
			}
		}
		return sb.append(']').toString();
	}
}
