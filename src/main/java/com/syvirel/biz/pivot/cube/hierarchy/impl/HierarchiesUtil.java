package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IHierarchyCollector;
import com.selsaren.pivot.util.impl.PropertiesRecordFormat;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsConcurrency;
import com.selsaren.util.impl.QfsLists;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;
import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcherFactory;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

/**
 * Utility class to handle {@link IHierarchy}, {@link ILevel} and
 * {@link ILevelInfo}.
 * 
 * 
 */
public class HierarchiesUtil {

	/** Used as a separator character in a string representing a cube path. */
	public static final char HIERARCHY_LEVEL_SEPARATOR = '@';

	/**
	 * Used as an escaping character in a string description of a cube path.
	 */
	public static final char HIERACHY_LEVEL_ESCAPE = '/';

	private HierarchiesUtil() {
	}

	public static boolean isMeasureHierarchy(IHierarchy hierarchy) {
		return isMeasureHierarchy(hierarchy.getHierarchyInfo());
	}

	public static boolean isMeasureHierarchy(IHierarchyInfo hierarchyInfo) {
		// Ordinal 0 is reserved for the measure hierarchy, as built by buildMeasureHierarchyInfo.
		return hierarchyInfo.getOrdinal() == 0;
	}

	/**
	 * Extracts an array of hierarchy ordinals.
	 * 
	 * @param hierarchies
	 * @return the array of hierarchy ordinals.
	 */
	public static final int[] extractOrdinals(final Collection<? extends IHierarchy> hierarchies) {
		// Null or empty input gives null, not an empty array. Null elements are skipped and the
		// array is trimmed. For example, three entries with one null give an array of length 2, so
		// positions no longer line up with the input.
		if (hierarchies == null) {
			return null;
		}
		final int numHierarchies = hierarchies.size();
		if (numHierarchies == 0) {
			return null;
		}

		int[] ordinals = new int[numHierarchies];
		int idx = 0;
		for (IHierarchy hier : hierarchies) {
			if(hier != null){
				ordinals[idx++] = hier.getOrdinal();
			}
		}
		if (idx != numHierarchies) {
			ordinals = Arrays.copyOf(ordinals, idx);
		}

		return ordinals;
	}

	/**
	 * Extracts an array of hierarchy ordinals from an array of level infos.
	 * 
	 * @param levels
	 * @return The array of levels's hierarchy ordinals.
	 */
	public static final int[] extractHierarchyOrdinals(final List<ILevelInfo> levels) {
		// Same rules as extractOrdinals: null or empty input gives null, and null entries are
		// dropped.
		if (levels == null) {
			return null;
		}
		final int numHierarchies = levels.size();
		if (numHierarchies == 0) {
			return null;
		}

		int[] ordinals = new int[numHierarchies];
		int idx = 0;
		for (ILevelInfo level : levels) {
			if(level != null){
				ordinals[idx++] = level.getHierarchyInfo().getOrdinal();
			}
		}
		if (idx != numHierarchies) {
			ordinals = Arrays.copyOf(ordinals, idx);
		}

		return ordinals;
	}

	/**
	 * Extracts an array of level ordinals from an array of level infos.
	 * 
	 * @param levels
	 * @return The array of levels's ordinals.
	 */
	public static final int[] extractLevelOrdinals(final List<ILevelInfo> levels) {
		// Same rules as extractOrdinals: null or empty input gives null, and null entries are
		// dropped.
		if (levels == null) {
			return null;
		}
		final int numHierarchies = levels.size();
		if (numHierarchies == 0) {
			return null;
		}

		int[] ordinals = new int[numHierarchies];
		int idx = 0;
		for (ILevelInfo level : levels) {
			if(level != null){
				ordinals[idx++] = level.getOrdinal();
			}
		}
		if (idx != numHierarchies) {
			ordinals = Arrays.copyOf(ordinals, idx);
		}

		return ordinals;
	}

	/**
	 * Returns the level with the given property name from the hierarchies list.
	 * 
	 * @param hierarchies The List from which the level with the corresponding
	 *            property name has to be found.
	 * @param propName the corresponding property name found.
	 * @return The Level from hierarchies with the corresponding propName
	 */
	public static final ILevel getLevelFromProperty(final List<? extends IHierarchy> hierarchies, String propName) {
		// Returns the first level whose property name matches, scanning hierarchies in order and
		// then their levels in order. Returns null when nothing matches.
		if (hierarchies == null || hierarchies.isEmpty()) {
			throw new IllegalArgumentException("Missing hierarchies");
		}
		if (propName == null || propName.isEmpty()) {
			throw new IllegalArgumentException("Missing propName");
		}

		final int nunHierarchies = hierarchies.size();
		for (int d = 0; d < nunHierarchies; d++) {
			final List<? extends ILevel> levels = hierarchies.get(d).getLevels();
			final int numLevels = levels.size();
			for (int l = 0; l < numLevels; l++) {
				final ILevel level = levels.get(l);
				if (propName.equals(level.getProperty().getName())) {
					return level;
				}
			}
		}
		return null;
	}

	/**
	 * Duplicates a {@link ILevelInfo} with new properties.
	 * 
	 * @param info
	 * @param newHierarchyInfo
	 * @return The new level info with the same properties as info except for hierarchy info.
	 */
	protected static ILevelInfo cloneLevelInfoWithNewHierarchyInfo(final ILevelInfo info, final IHierarchyInfo newHierarchyInfo) {
		return new LevelInfo(info.getName(), info.getProperties(),
				info.getOrdinal(), info.getField(), info.getComparator(),
				info.getClassificationType(), info.getLevelType(),
				info.getMemberProperties(), newHierarchyInfo);
	}

	/**
	 * Duplicates a {@link ILevel} with new properties.
	 * 
	 * @param levelToCopy
	 * @param newHierarchyInfo
	 * @return The new level with the same properties as levelToCopy except for hierarchy info.
	 */
	protected static ILevel copyLevelWithNewHierarchyInfo(final ILevel levelToCopy, final IHierarchyInfo newHierarchyInfo) {
		final ILevelInfo newInfo = cloneLevelInfoWithNewHierarchyInfo(levelToCopy.getLevelInfo(), newHierarchyInfo);

		// Measure levels are rebuilt by the plugin for their type together with clones of their
		// members, so the copy does not share member objects with the source. Other levels are
		// rebuilt from the new level info alone.
		if (levelToCopy instanceof IMeasureLevel) {
			// IMeasureLevel are treated separately.
			final IMeasureLevel _levelToCopy = (IMeasureLevel) levelToCopy ;
			return ((IFactoryValue<ILevel>) (IFactoryValue) Registry.getExtendedPlugin(IMeasureLevel.class)
					.valueOf(new Object[] {_levelToCopy.getType()}))
					.create(new Object[] { newInfo, HierarchiesUtil.deepCloneMembers(_levelToCopy.getMembers()) });

		} else {
			return ((IFactoryValue<ILevel>) Registry.getExtendedPlugin(ILevel.class)
					.valueOf(new Object[] {levelToCopy.getType()}))
					.create(new Object[] { newInfo });

		}
	}
	
	/**
	 * Clones {@link ILevel}s (i.e. performs a so-called shallow clone, in opposition to {@link HierarchiesUtil#copyLevelsWithNewHierarchyInfo(List, IHierarchyInfo)},
	 * which performs a deep clone!)  
	 * 
	 * @param levels
	 * @return a list of clones 
	 */
	public static <T extends ILevel> List<T> cloneLevels(final List<? extends ILevel> levels) {
		final int numLevels = levels.size();
		final List<T> copies = new ArrayList<T>(numLevels);

		for (int i = 0; i < numLevels; i++) {
			// The unchecked cast is only checked where the caller uses the element. The caller's T
			// must match the runtime type of each clone.
			final T clone = (T) levels.get(i).clone();
			copies.add(clone);
		}

		return copies;
	}

	/**
	 * Clones {@link IMember}s.
	 *
	 * @param members
	 * @param <T>
	 * @return a list of clones
	 */
	public static <T extends IMember> List<T> cloneMembers(final List<? extends IMember> members) {
		final int numLevels = members.size();
		final List<T> copies = new ArrayList<T>(numLevels);

		for (int i = 0; i < numLevels; i++) {
			final T clone = (T) members.get(i).clone() ;
			copies.add(clone);
		}

		return copies;
	}
	
	public static List<ILevelInfo> cloneLevelInfosWithNewHierarchyInfo(final List<? extends ILevelInfo> levelinfos, final IHierarchyInfo newHierarchyInfo) {
		final List<ILevelInfo> copies = new ArrayList<ILevelInfo>(levelinfos.size());
		for (ILevelInfo info: levelinfos) {			
			copies.add(cloneLevelInfoWithNewHierarchyInfo(info, newHierarchyInfo));
		}
		return copies;
	}

	public static List<ILevelInfo> copyLevelInfosWithNewHierarchyInfo(final List<? extends ILevel> levels, final IHierarchyInfo newHierarchyInfo) {
		final List<ILevelInfo> infos = getLevelInfo(levels);
		// Reads each level's info, then copies it with the new hierarchy info. The list order is
		// kept.
		return cloneLevelInfosWithNewHierarchyInfo(infos, newHierarchyInfo);
	}

	/**
	 * Clones {@link ILevel}s and sets a new {@link IHierarchyInfo} to them, (i.e. performs a deep clone!)
	 *
	 * @param levels
	 * @return a list of clones
	 */
	public static <T extends ILevel> List<T> copyLevelsWithNewHierarchyInfo(final List<? extends ILevel> levels, final IHierarchyInfo newHierarchyInfo) {
		final int numLevels = levels.size();

		final List<T> copies = new ArrayList<T>(numLevels);

		for (int i = 0; i < numLevels; i++) {
			final T copy = (T) copyLevelWithNewHierarchyInfo(levels.get(i), newHierarchyInfo);
			copies.add(copy);
		}

		return copies;
	}

	/**
	 * Checks if the given <code>hierarchiesToValidate</code> match the hierarchies of <code>referenceHierarchies</code>
	 *
	 * TODO Shouldn't we compare infos instead of string values ?
	 * @param hierarchiesToValidate a list of hierarchies to be compared to <code>referenceHierarchies</code>
	 * @param referenceHierarchies a list of reference hierarchies to be compared to <code>referenceHierarchies</code>
	 */
	public static void ensureSameHierarchies(final List<? extends IHierarchy> hierarchiesToValidate, final List<? extends IHierarchy> referenceHierarchies) {
			// Hierarchies are compared position by position, and the list to validate may be
			// shorter than the reference list. Null entries in the list to validate are skipped.
			if (hierarchiesToValidate.size() > referenceHierarchies.size() ){
				throw new IllegalArgumentException(hierarchiesToValidate + " does not contain all the hierarchies of " + referenceHierarchies);
			}

			for (int i = 0; i < hierarchiesToValidate.size(); i++) {
				IHierarchy hierarchyToValidate = hierarchiesToValidate.get(i);
				IHierarchy referenceHierarchy = referenceHierarchies.get(i);
				if (hierarchyToValidate != null) {
					if (!hierarchyToValidate.getName().equals(referenceHierarchy.getName())){
						throw new IllegalArgumentException(hierarchiesToValidate + " does not contain the same hierarchies as " + referenceHierarchies);
					}

					// Levels are compared through their string forms, not level by level.
					if (!hierarchyToValidate.getLevels().toString().equals(referenceHierarchy.getLevels().toString())){
						throw new IllegalArgumentException("Levels " + hierarchyToValidate.getLevels() + "from hierarchy " + hierarchyToValidate.getName() + " do not match with those of the reference hierarchies: " + referenceHierarchy.getLevels());
					}

					String folderToValidate = hierarchyToValidate.getHierarchyInfo().getFolder();
					String referenceFolder = referenceHierarchy.getHierarchyInfo().getFolder();

					// Two folders match when both are null or both are equal.
					if ( (folderToValidate != null && referenceFolder == null) || (folderToValidate == null && referenceFolder != null) || (folderToValidate != null && referenceFolder != null && !folderToValidate.equals(referenceFolder)) ){
						throw new IllegalArgumentException("Folders must be the same for hierarchy " + hierarchyToValidate.getName() + " " + folderToValidate + " " + referenceFolder);
					}

					if (hierarchyToValidate.getHierarchyInfo().isVisible() != referenceHierarchy.getHierarchyInfo().isVisible()) {
						throw new IllegalArgumentException("Visibility of the hierarchy must be the same " + referenceHierarchy.getName() + " " +
								hierarchyToValidate.getHierarchyInfo().isVisible() +
								" but was " + referenceHierarchy.getHierarchyInfo().isVisible());
					}
				}
			}
	}

	/**
	 * Extracts default hierarchy index (corresponding to the given default hierarchy name) from a list of hierarchies.
	 *
	 * @param hierarchies a list containing the default hierarchy at {@link  defaultHierarchyIdx} index
	 * @param defaultHierarchyName a default hierarchy name
	 * @return a default hierarchy index
	 */
	public static <H extends IHierarchy> int extractDefaultHierarchyIdx(final List<H> hierarchies, final String defaultHierarchyName) {

		// Returns -1 when no hierarchy has the name. A name present twice throws.
		int defaultHierarchyIdx = -1;
		int i = 0;
		for (H h: hierarchies) {
			if (h.getName().equals(defaultHierarchyName)) {
				if (defaultHierarchyIdx != -1) {
					throw new QuartetRuntimeException("The default hierarchy name is twice in the hierarchies " + hierarchies);
				}
				defaultHierarchyIdx = i;
			}
			i++;
		}

		return defaultHierarchyIdx;
	}

	/**
	 * Extracts default hierarchy (corresponding to the given default hierarchy name) from a list of hierarchies.
	 *
	 * @param hierarchies a list containing the default hierarchy among others
	 * @param defaultHierarchyName the name of this default hierarchy
	 * @return a default hierarchy
	 */
	public static <H extends IHierarchy> H extractDefaultHierarchyName(final List<H> hierarchies, final String defaultHierarchyName) {

		int defaultHierarchyIdx = -1;
		int i = 0;
		for (H h: hierarchies) {
			// Null entries are skipped here. Returns the hierarchy itself, or null when the name
			// is absent.
			if (h != null && h.getName().equals(defaultHierarchyName)) {
				if (defaultHierarchyIdx != -1) {
					throw new QuartetRuntimeException("The default hierarchy name is twice in the hierarchies " + hierarchies);
				}
				defaultHierarchyIdx = i;
			}
			i++;
		}

		if (defaultHierarchyIdx == -1) {
			return null;
		}

		return hierarchies.get(defaultHierarchyIdx);

	}

	/**
	 * Checks if the given <code>dimensionsToValidate</code> match the dimensions of <code>referenceDimensions</code>
	 *
	 * @param dimensionsToValidate a list of dimensions to be compared to <code>referenceDimensions</code>
	 * @param referenceDimensions a list of reference hierarchies to be compared to <code>referenceDimension</code>
	 */
	public static void ensureSameDimensions(final List< IDimension<? extends IHierarchy>> dimensionsToValidate, final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> referenceDimensions) {
		// Dimensions are compared by position: name, type, default hierarchy name, visibility, and
		// then their hierarchies. Null entries in the list to validate are skipped.
		if (dimensionsToValidate.size() > referenceDimensions.size() ){
			throw new IllegalArgumentException(dimensionsToValidate + " does not contain all the dimensions of " + referenceDimensions);
		}

		for (int i = 0; i < dimensionsToValidate.size(); i++) {
			IDimension<? extends IHierarchy> dimensionToValidate = dimensionsToValidate.get(i);
			IMultiVersionDimension<? extends IMultiVersionHierarchy> referenceDimension = referenceDimensions.get(i);

			if (dimensionToValidate != null) {
				if (!dimensionToValidate.getName().equals(referenceDimension.getDimensionInfo().getName())){
					throw new IllegalArgumentException(dimensionsToValidate + " does not contain the same dimensions as " + referenceDimensions);
				}

				IDimension.DimensionType typeToValidate = dimensionToValidate.getDimensionInfo().getDimensionType();
				IDimension.DimensionType referenceType = referenceDimension.getDimensionInfo().getDimensionType();
				if( !typeToValidate.equals(referenceType) ){
					throw new IllegalArgumentException("Types must be the same for dimensions " + dimensionToValidate.getName() + " " + typeToValidate + " but was " + referenceType);
				}

				String defaultHierarchyToValidate = dimensionToValidate.getDefaultHierarchy().getName();
				String referenceDefaultHierarchy = referenceDimension.getDefaultHierarchy().getName();

				if( !defaultHierarchyToValidate.equals(referenceDefaultHierarchy)){
					throw new IllegalArgumentException("Default hierarchy must be the same for dimensions " + dimensionToValidate.getName() + " " + defaultHierarchyToValidate + " but was " + referenceDefaultHierarchy);
				}

				if( dimensionToValidate.getDimensionInfo().isVisible() != referenceDimension.getDimensionInfo().isVisible() ){
					throw new IllegalArgumentException("Visibility of the dimensions must be the same " + dimensionToValidate.getName() + " " +
							dimensionToValidate.getDimensionInfo().isVisible() +
							" but was " + referenceDimension.getDimensionInfo().isVisible());
				}

				ensureSameHierarchies(dimensionToValidate.getHierarchies(), referenceDimension.getHierarchies());
			}
		}
	}

	/**
	 * Forked merge of hierarchies
	 *
	 */
	public static class RecursiveHierarchiesMerge extends CancellableRecursiveTask<List<IHierarchyCollector>> {

		/**
		 * Default serial UID.
		 */
		private static final long serialVersionUID = 1L;

		/** Base hierarchies */
		protected final List<IHierarchyCollector> [] hierarchyLists;

		/** [from,to[ range of lists to merge into one */
		protected final int from, to;

		/**
		 * @param hierarchiesLists
		 */
		public RecursiveHierarchiesMerge(List<IHierarchyCollector> [] hierarchiesLists) {
			this(hierarchiesLists, 0, hierarchiesLists.length);
		}

		/**
		 * @param hierarchiesLists
		 */
		protected RecursiveHierarchiesMerge(List<IHierarchyCollector> [] hierarchiesLists, int from, int to) {
			// Requires a non-empty range. An empty input array therefore fails here when the
			// public constructor passes the range 0 to 0.
			if (to <= from) {
				throw new IllegalArgumentException();
			}
			this.hierarchyLists = hierarchiesLists;
			this.from = from; this.to = to;
		}

		@Override
		protected List<IHierarchyCollector> compute() {
			// A single list is returned as is, without a merge. Two lists are merged directly
			// without forking subtasks.
			if (to - from == 1) {
				return hierarchyLists[from];
			}
			// The result may be one of the input lists itself rather than a new list. When either
			// side is null or empty, the other side is returned unchanged. Otherwise the left list
			// is merged in place by merge(left, right) and returned, so the arrays handed to this
			// task can have their lists modified.
			final List<IHierarchyCollector> left;
			final List<IHierarchyCollector> right;
			if (to - from == 2) {
				left = hierarchyLists[from];
				right = hierarchyLists[from + 1];
			} else {
				// The range is split in the middle. For example, from 0 to 5 gives a split point
				// of 2, so the subranges are [0,2) and [2,5). Each half is reduced recursively,
				// and the two results are merged with left taking precedence.
				final int splitPoint = (to + from) / 2;
				RecursiveHierarchiesMerge leftTask = new RecursiveHierarchiesMerge(hierarchyLists, from, splitPoint);
				RecursiveHierarchiesMerge rightTask = new RecursiveHierarchiesMerge(hierarchyLists, splitPoint, to);

				QfsConcurrency.safeInvokeAll(leftTask, rightTask);
				left = leftTask.join();
				right = rightTask.join();
			}

			// Manage null or empty results
			if (left == null || left.isEmpty()) {
				return right;
			}
			if (right == null || right.isEmpty()) {
				return left;
			}

			return merge(left, right);
		}

		/**
		 * Merge right into left
		 * @param left
		 * @param right
		 * @return hierarchies
		 */
		protected List<IHierarchyCollector> merge(final List<IHierarchyCollector> left, final List<IHierarchyCollector> right) {
			// One task per hierarchy ordinal from 1 to left.size() - 1. Slot 0 is never touched,
			// and ordinal 0 is the measure hierarchy (see isMeasureHierarchy). Right entries whose
			// index is at or beyond left.size() are not merged. Each task writes only its own
			// index of left, so the parallel tasks never touch the same slot.
			ForkJoinTask<?>[] tasks = new ForkJoinTask[left.size() - 1];
			for (int i = 0; i < tasks.length; i++) {
				final int hierOrdinal = i + 1;
				tasks[i] = new RecursiveAction() {

					/**
					 * Default serial UID.
					 */
					private static final long serialVersionUID = 1L;

					@Override
					protected void compute() {
						// The size checks allow right to be shorter than left. A missing right
						// entry counts as null, and null leaves the left slot as it is.
						IHierarchyCollector leftHier = left.size() > hierOrdinal ? left.get(hierOrdinal) : null;
						IHierarchyCollector rightHier = right.size() > hierOrdinal ? right.get(hierOrdinal) : null;

						if (rightHier != null) {
							if (leftHier == null) {
								// When left has no collector at this ordinal, the right collector
								// object itself is stored rather than a copy. The two lists then
								// share that collector.
								left.set(hierOrdinal, rightHier);
							}
							else {
								try {
									leftHier.merge(rightHier);
								} catch (MergeException e) {
									// A merge failure is recorded on this task instead of being
									// thrown from compute. The task is then reported as completed
									// exceptionally to whoever invokes or joins it.
									this.completeExceptionally(e);
								}
							}
						}
					}
				};
			}
			// Outside a fork/join pool the tasks run one after another in the calling thread.
			// Inside a pool they are forked together.
			if (ForkJoinTask.inForkJoinPool()) {
				QfsConcurrency.safeInvokeAll(tasks);
			} else {
				for (ForkJoinTask<?> t : tasks) {
					t.invoke();
				}
			}

			return left;
		}

	}

	/**
	 * <p>
	 * Retrieves a level members set, filtered using a pattern for members
	 * names.<br>
	 * This pattern may use wildcards (* and ?).<br>
	 * The search may be performed on members captions or discriminators.
	 * </p>
	 * 
	 * @param hierarchy
	 *            the hierarchy
	 * @param pattern
	 *            the lookup string
	 * @param formatters
	 *            a map which maps levels names with formatters for required
	 *            levels member captions if searching on captions and custom
	 *            formatters are set up (NULL otherwise)
	 * @param measureAlliases
	 *            a map which maps measure technical names with measure captions
	 *            (NULL if searching on captions is disabled)
	 * @param searchCaptions
	 *            whether the search has to be done on Member discriminator
	 *            (columns discriminators) or on members captions
	 * @param limit
	 *            to restrain the number of returned members
	 * @param caseInsensitive
	 *            whether case must be ignored when searching in
	 *            ILevel#getMembers()
	 * @return a collection of {@link IMember}s
	 */
	public static List<? extends IMember> retrieveMembersUsingPattern(IHierarchy hierarchy, String pattern,
			Map<String, IFormatter> formatters, Map<String, String> measureAlliases, boolean searchCaptions, int limit,
			boolean caseInsensitive) {

		// A zero limit or an empty pattern returns an immutable empty list. A negative limit means
		// no limit.
		if (limit == 0 || pattern == null || pattern.length() == 0) {
			return Collections.emptyList();
		}

		// The matcher factory is chosen by case sensitivity. The matcher is built even when the
		// direct lookup by name does not use it.
		IPatternMatcherFactory factory = (IPatternMatcherFactory) Registry.getPlugin(IPatternMatcherFactory.class)
				.valueOf(new Object[] { caseInsensitive ? "MEMBERS_SEARCH_CASE_INSENSITIVE"
						: "MEMBERS_SEARCH_CASE_SENSITIVE" });
		final IPatternMatcher matcher = factory.create(pattern);

		// Measures are matched by name, or by alias when searching on captions. Axis members go
		// through one of the two searches below.
		if (HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
			final List<IMeasureMember> result = new LinkedList<IMeasureMember>();
			final List<? extends IMeasureMember> measures = ((IMeasureHierarchy) hierarchy).retrieveMembers();

			findMatchingMeasures(measures, matcher, measureAlliases, searchCaptions, limit, result);
			return result;
		} else {
			IAxisHierarchy hier = (IAxisHierarchy) hierarchy;
			final List<IAxisMember> result = new LinkedList<IAxisMember>();

			// The direct lookup by name is used only when the pattern contains no '*', the search
			// is on names rather than captions, and the match is case-sensitive. Every other case
			// walks the whole hierarchy from its first level with the matcher.
			if (!searchCaptions && !pattern.contains("*") && !caseInsensitive) { // Optimized search when no wildcard, not search on captions and search is case-sensitive 
				HierarchiesUtil.findMembersWithName(hier, pattern, limit, result);
			} else {
				final List<? extends IAxisMember> firstLevelAxisMembers = hier.retrieveMembers(0);

				HierarchiesUtil.recursiveFindMatchingMembers(hier, firstLevelAxisMembers, matcher, formatters, searchCaptions, limit, result);
			}
			return result;
		}
	}

	/**
	 * Optimized to find (a limited number of) members with an exact name search.
	 * For the pattern <i>param</i>, will add the results of <i>retrieveMembers({param})</i>,
	 * <i>retrieveMembers({null, param})</i>, etc. until the limit is attained. 
	 * 
	 * @param hierarchy
	 * @param name
	 * @param limit
	 * @param result
	 */
	protected static void findMembersWithName(IAxisHierarchy hierarchy, String name, int limit,
			List<IAxisMember> result) {

		// For each depth, looks up members whose path has the name at that depth and null at every
		// earlier depth. The loop stops once the limit reaches 0. A negative limit means no limit,
		// so every level is searched.
		for (int depth = 0; depth < hierarchy.getLevels().size() && limit != 0; depth++) {
			// For example, at depth 2 the path is {null, null, name}.
			String[] stringPath = new String[depth + 1];
			stringPath[depth] = name;
			final List<? extends IAxisMember> resultTmp = hierarchy.retrieveMembers(stringPath);
			if (!resultTmp.isEmpty()) {
				// For example, with limit 5: a first depth returning 3 members leaves 2. A next
				// depth returning 4 adds only its first 2 and sets the limit to 0. A depth
				// returning exactly the remaining count takes the other branch and also ends at 0.
				if (limit > 0 && limit < resultTmp.size()) {
					result.addAll(resultTmp.subList(0, limit));
					limit = 0;
				} else {
					if (limit > 0) {
						limit -= resultTmp.size();
					}
					result.addAll(resultTmp);
				}
			}
		}
	}

	/**
	 * Gets a unique name for a level (to be used as a map key) - for example :
	 * [Product].[Product].[Product Category]
	 * 
	 * @param member
	 *            a member of the given level
	 * @return a unique name
	 */
	protected static String levelUniqueName(IMember member) {
		// The hierarchy name appears twice. For example, hierarchy Product with level Category
		// gives [Product].[Product].[Category]. Formatter map keys must follow this layout.
		return '[' + member.getHierarchyInfo().getName() + "]." + "[" + member.getHierarchyInfo().getName() + "]." + "["
				+ member.getLevelInfo().getName() + ']';
	}

	/**
	 * <p>
	 * Recursive method for search capabilities, that browses axis hierarchies
	 * and finds members corresponding to the "select" criteria.
	 * </p>
	 * 
	 * @param members
	 *            the members to search in (starting with first level members)
	 * @param matcher
	 *            the pattern matcher
	 * @param formatters
	 *            a map which maps levels names with formatters for required
	 *            levels member captions if searching on captions and custom
	 *            formatters are set up (NULL otherwise)
	 * @param searchOnCaption
	 *            whether the search has to be done on Member discriminator
	 *            (columns discriminators) or on members captions
	 * @param limit
	 *            to restrain the number of returned members
	 * @param result
	 *            the returned collection (passed by reference)
	 * @return the number of found matches for member container
	 */
	@SuppressWarnings("rawtypes")
	protected static int recursiveFindMatchingMembers(IAxisHierarchy hierarchy,
			final Collection<? extends IAxisMember> members, IPatternMatcher matcher,
			final Map<String, IFormatter> formatters, final boolean searchOnCaption, int limit,
			final List<? super IAxisMember> result) {
		// Local final variables
		final int before = result.size();
		// Walks the members depth first: each member is tested before its children. The return
		// value is the number of members added to result by this call and all nested calls. The
		// caller uses it to reduce its own remaining limit. A negative limit means no limit,
		// because it is only ever decremented while positive.
		String strToBeMatched;
		// The formatter is looked up from the first member's level
		final IFormatter tempLevelFormatter;
		// The formatter is looked up once, from the first member's level, and then used for every
		// member of the collection. The members passed in are expected to share one level. The key
		// must follow the layout built by levelUniqueName. With no formatter, members are matched
		// by name; with one, by their formatted discriminator.
		if (searchOnCaption && formatters != null) {
			final Iterator<? extends IAxisMember> iterator = members.iterator();
			if (iterator.hasNext()) {
				final IAxisMember member = iterator.next();
				tempLevelFormatter = formatters.get(levelUniqueName(member));
			} else {
				tempLevelFormatter = null;
			}
		} else {
			tempLevelFormatter = null;
		}

		final IFormatter finalLevelFormatter = tempLevelFormatter;

		for (final IAxisMember member : members) {
			// Member name or discriminator to be matched with wildcards
			if (finalLevelFormatter == null) {
				strToBeMatched = member.getName();
			} else {
				strToBeMatched = finalLevelFormatter.format(member.getDiscriminator());
			}

			if (matcher.match(strToBeMatched)) {
				result.add(member);
				// A limit of 1 means this match uses up the budget. For example, with limit 3 a
				// match leaves 2. If the children then add 2 more, the limit reaches 0 and the
				// loop stops.
				if (limit == 1) {
					break;
				} else if (limit > 0) {
					limit--;
				}
			}

			// Child axis members
			List<? extends IAxisMember> children = hierarchy.getChildren(member);

			// The count found in the subtree is subtracted from this level's limit. The recursive
			// call also returns 1 after breaking on a limit of 1, so the parent stops as well.
			if (!children.isEmpty()) {
				limit = limit
						- recursiveFindMatchingMembers(hierarchy, children, matcher, formatters, searchOnCaption, limit,
								result);
				if (limit == 0) {
					break;
				}
			}
		}
		// The count is measured from the result size at entry, because the result list is shared
		// across all recursion levels.
		return result.size() - before;
	}

	/**
	 * <p>
	 * Method for search capabilities in measure level members.<br>
	 * </p>
	 * 
	 * @param members
	 *            the members to search in (starting with first level members)
	 * @param matcher
	 *            the pattern matcher
	 * @param measureAliases
	 *            a map which maps measure technical names with measure captions
	 *            (only for measure members when searching on captions)
	 * @param searchOnCaption
	 *            whether the search has to be done on Member discriminator
	 *            (columns discriminators) or on members captions
	 * @param limit
	 *            to restrain the number of returned measure members
	 * @param result
	 *            the returned collection (passed by reference)
	 */
	protected static <M extends IMeasureMember> void findMatchingMeasures(Collection<M> members, IPatternMatcher matcher,
			Map<String, String> measureAliases, boolean searchOnCaption, int limit, List<? super M> result) {

		for (M member : members) {
			// Measure name or discriminator
			String memberName = member.getName();
			String strToBeMatched;

			// A measure without an alias is matched by its technical name.
			if (searchOnCaption && measureAliases != null) {
				strToBeMatched = measureAliases.get(memberName);

				if (strToBeMatched == null) {
					strToBeMatched = memberName;
				}
			} else {
				strToBeMatched = memberName;
			}

			if (matcher.match(strToBeMatched)) {
				result.add(member);
				// Same limit rule as for axis members: 1 stops after this match, a positive limit
				// is decremented, and a negative limit means no limit.
				if (limit == 1) {
					break;
				} else if (limit > 0) {
					limit--;
				}
			}
		}
	}

	public static <T extends IMember> List<T> deepCloneMembers(List<? extends T> members) {
		List<T> result = new ArrayList<>(members.size());
		for (T member : members) {
			final T cloned = (T) member.clone();
			result.add(cloned);
		}
		return result;
	}

	/**
	 * Checks whether the first level of the hierarchy is an ALL level.
	 * 
	 * @param hier
	 *            The hierarchy
	 * @return true if the first level is classified as ALL, false otherwise.
	 */
	public static boolean isAllMember(IHierarchy hier) {
		// Throws if the hierarchy has no levels.
		return hier.getLevels().get(0)
				.getLevelInfo()
				.getClassificationType()
				.equals(ILevelInfo.ClassificationType.ALL);
	}

	/**
	 * Get the default member of the hierarchy.
	 * 
	 * It should be the first member on the distributed part.
	 * 
	 * @param hierarchy
	 * @return the discriminator of the default member
	 */
	public static Object getDefaultMember(IHierarchy hierarchy) {
		// handle only configuration where the "distributed" hierarchy is the first
		final List<? extends IMember> members = hierarchy.retrieveMembers(0);
		// Only the first member of the first level is used, and it is cast to an axis member.
		if (members.isEmpty()) {
			throw new QuartetRuntimeException("The distributed hierarchy " + hierarchy.getName()
					+ " should not be empty");
		}
		return ((IAxisMember) members.get(0)).getDiscriminator();

	}

	/**
	 * Build a simple level info for the ALL member
	 * 
	 * @param hierarchyInfo
	 * @param ordinal
	 * @return the level info
	 */
	@SuppressWarnings("unchecked")
	public static ILevelInfo buildAllMemberLevelInfo(IHierarchyInfo hierarchyInfo, int ordinal) {
		// The level is named after the property created from the ALL classification name and holds
		// string values.
		IProperty property = (IProperty) Registry.create(IProperty.class, new Object[] { ILevelInfo.ClassificationType.ALL.name() });
		return new LevelInfo(property.getName(), null, ordinal, new Field(property, Types.TYPE_STRING), null, ILevelInfo.ClassificationType.ALL, null, null, hierarchyInfo);
	}

	/**
	 * Build a dimension info for the measures
	 * 
	 * @return
	 */
	public static IDimensionInfo buildMeasureDimensionInfo() {
		return new DimensionInfo("Measures", null, 0, null, true, IDimension.DimensionType.MEASURE);
	}

	/**
	 * Build a hierarchy info for the measures
	 * 
	 * @param dimensionInfo
	 * @return
	 */
	public static IHierarchyInfo buildMeasureHierarchyInfo(IDimensionInfo dimensionInfo) {
		return new HierarchyInfo("Measures", null, 0, null, true, dimensionInfo);
	}

	public static void print(IAxisHierarchyCollector hierarchy) {
		final List<? extends IParentAxisMember> members = hierarchy.retrieveMembers(0);
		for (IParentAxisMember member : members) {
			print(member, 0);
		}
	}

	public static void print(IParentAxisMember member, int i) {
		final StringBuilder buff = new StringBuilder(32);
		// Depth i gets i - 1 blocks of three spaces and then " |_". Roots have no prefix. For
		// example, depth 2 prints "    |_member".
		for (int j = 1; j < i; j++) {
			buff.append("   ");
		}
		if (i > 0)
			buff.append(" |_");
		buff.append(member);
		i++;
		System.out.println(buff);
		for (final Map.Entry<Object, ? extends IParentAxisMember> m : member.getChildren().entrySet())
			print(m.getValue(), i);
	}

	/**
	 * Returns a newly created {@link PropertiesRecordFormat} using the given stores description and options.
	 * @param pivotDescription the pivot description which should contain information about stores, hierarchies, etc.
	 * @return a new {@link PropertiesRecordFormat}
	 */
	public static PropertiesRecordFormat createPropertiesRecordFormat(IActivePivotDescription pivotDescription) {
		return new PropertiesRecordFormat(pivotDescription);
	}
	
	/**
	 * Return the level info for the different levels of the Hierarchy.
	 * 
	 * @param hierarchy
	 * @return the level infos
	 */
	public static List<ILevelInfo> getLevelInfo(IHierarchy hierarchy) {
		final List<? extends ILevel> levels = hierarchy.getLevels();
		return getLevelInfo(levels);
	}

	/**
	 * Return the level info for the different levels of the Hierarchy.
	 * 
	 * @param levels
	 * @return the level infos
	 */
	public static List<ILevelInfo> getLevelInfo(List<? extends ILevel> levels) {
		final List<ILevelInfo> result = new ArrayList<ILevelInfo>(levels.size());
		for (final ILevel level : levels)
			result.add(level.getLevelInfo());
		return result;

	}

	/**
	 * Returns a list of the Info of the hierarchies.
	 * 
	 * @param hierarchies
	 * @return a list of info objects.
	 */
	public static List<IHierarchyInfo> getHierarchyInfo(List<? extends IHierarchy> hierarchies) {
		List<IHierarchyInfo> result = new ArrayList<>(hierarchies.size());
		for (final IHierarchy hierarchy : hierarchies) {
			result.add(hierarchy.getHierarchyInfo());
		}
		return result;
	}

	/**
	 * Extracts hierarchies from a list of dimensions.
	 * 
	 * @param dimensions
	 * @return a list of hierarchies
	 */
	public static <H extends IHierarchy> List<H> extractHierarchies(List<? extends IDimension<? extends H>> dimensions) {
		final List<H> hiers = new ArrayList<H>();
		for (final IDimension<? extends H> dim : dimensions) {
			// A null dimension adds one null placeholder. Any other dimension adds all its
			// hierarchies, so positions do not match dimension indexes.
			if(dim == null){
				hiers.add(null);
			} else {
				hiers.addAll(dim.getHierarchies());
			}
		}
		return hiers;
	}

	/**
	 * Extracts hierarchies from a list of dimensions.
	 * 
	 * @param mvDimensions
	 * @return a list of hierarchies
	 */
	public static <H extends IMultiVersionHierarchy> List<H> extractMvHierarchies(List<? extends IMultiVersionDimension<? extends H>> mvDimensions) {
		final List<H> hiers = new ArrayList<H>();
		for (final IMultiVersionDimension<? extends H> dim : mvDimensions) {
			if(dim == null){
				hiers.add(null);
			} else {
				hiers.addAll(dim.getHierarchies());
			}
		}
		return hiers;
	}

	/**
	 * Determines the visibility of an {@link IAxisDimensionDescription} based
	 * on its own status modified with the status of the underlying
	 * {@link IHierarchy} 's hierarchies.
	 * 
	 * If all the hierarchies are hidden, then the dimensionDescription is
	 * hidden. <br>
	 * If the dimensionDescription is hidden, then it is hidden.
	 * 
	 * @param axisDimensionDescription
	 *            the dimensionDescription
	 * @return the visibility of the IAxisDimensionDescription
	 */
	public static boolean visibility(IAxisDimensionDescription axisDimensionDescription) {
		// A hidden description is hidden. Otherwise it is visible only if at least one hierarchy
		// is visible, so an empty list means hidden.
		if (!axisDimensionDescription.isVisible())
			return false;
		for (IAxisHierarchyDescription hier : axisDimensionDescription.getHierarchies()) {
			if (hier.isVisible())
				return true;
		}
		return false;
	}

	/**
	 * Returns the visibility of an Dimension which is a container for all the
	 * hierarchies its contains. <br>
	 * If one of its hierarchies is visible then the container is visible.
	 * 
	 * @param list
	 *            The hierarchy list of a dimension
	 * @return Whether the (container) dimension is visible
	 */
	public static boolean dimensionVisibility(List<IHierarchy> list) {
		// An empty list gives false.
		for (IHierarchy hier : list) {
			if (hier.getHierarchyInfo().isVisible())
				return true;
		}
		return false;

	}

	/**
	 * Counts the number of hierarchies in the given dimensions map.
	 * 
	 * @param dimensions
	 *            The map dimension -> hierarchy -> Integer
	 * @return The number of hierarchies in the given dimensions map.
	 */
	public static int countHierarchies(Map<String, Map<String, Integer>> dimensions) {
		int count = 0;
		// For example, {A: {x, y}, B: {z}} gives 3.
		for (Map<String, Integer> hiers : dimensions.values()) {
			count += hiers.size();
		}
		return count;

	}

	/**
	 * Adds the given hierarchy/value in the double map.
	 * 
	 * @param doubleMap The double map
	 * @param dimension The dimension name of the hierarchy
	 * @param hierarchy The hierarchy name
	 * @param value The associated with this hierarchy
	 */
	public static <T> void addToMap(final Map<String, Map<String, T>> doubleMap,
			final String dimension, final String hierarchy, final T value) {
		Map<String, T> hierarchies = doubleMap.get(dimension);
		// The inner map is created on first use. An existing value for the hierarchy is
		// overwritten.
		if (hierarchies == null) {
			hierarchies = new HashMap<String, T>();
			doubleMap.put(dimension, hierarchies);
		}
		hierarchies.put(hierarchy, value);
	}

	/**
	 * Replaced the given hierarchy/value in the double map if the dimension/hierarchy entry previously existed.
	 * 
	 * @param doubleMap The double map
	 * @param dimension The dimension name of the hierarchy
	 * @param hierarchy The hierarchy name
	 * @param value The associated with this hierarchy
	 */
	public static <T> void replaceInMap(final Map<String, Map<String, T>> doubleMap,
			final String dimension, final String hierarchy, final T value) {
		Map<String, T> hierarchies = doubleMap.get(dimension);
		// Does nothing when the dimension is absent. When it is present, a null value removes the
		// hierarchy entry, and any other value is stored whether or not the entry existed.
		if (hierarchies != null) {
			if (value == null) {
				hierarchies.remove(hierarchy);
			} else {
				hierarchies.put(hierarchy, value);
			}
		}
	}

	/**
	 * Read the hierarchy description.
	 * 
	 * @param pivot The {@link IActivePivot}
	 * @param hierarchyDescription The hierarchy description the format being hierarchy@<em>dimension</em>@...
	 * @return the hierarchy
	 * @throws QuartetException if the dimension description format is
	 *             incorrect
	 */
	public static IHierarchy getHierarchy(IActivePivot pivot, String hierarchyDescription) throws QuartetException {

		// will be filled up at token discovery: hierarchy, dimension, cube
		String hierarchy;
		String dimension;

		// Sort hierarchies into hierarchy and dimension.
		final String[] parts = QfsStrings.splitAndUnescape(hierarchyDescription, HIERARCHY_LEVEL_SEPARATOR,
				HIERACHY_LEVEL_ESCAPE);
		// With the separator '@' and escape '/', one part gives the hierarchy and two give
		// hierarchy@dimension. With three parts, laid out as in a level description, the first
		// part is not used. Names are trimmed after splitting.
		switch (parts.length) {
		case 1:
			hierarchy = parts[0];
			dimension = null;
			break;
		case 2:
			hierarchy = parts[0];
			dimension = parts[1];
			break;
		case 3:
			hierarchy = parts[1];
			dimension = parts[2];
			break;
		default:
			// Error.
			throw new QuartetException("Could not parse hierarchy description: " + hierarchyDescription);
		}

		if(dimension != null){
			dimension = dimension.trim();
		}

		return getHierarchy(pivot, dimension, hierarchy.trim());
	}

	/**
	 * Read the level description.
	 * 
	 * @param pivot The {@link IActivePivot}
	 * @param levelDescription The level description in the format level@<em>hierarchy</em>@...
	 * @return the level
	 * @throws QuartetException if the level description format is incorrect
	 */
	public static ILevel getLevel(IActivePivot pivot, String levelDescription) throws QuartetException {

		// Handle different types of tokens when splitting the level
		// description.
		String level;
		String hierarchy;
		String dimension;

		// Sort levds into level and hierarchy.
		final String[] parts = QfsStrings.splitAndUnescape(levelDescription, HIERARCHY_LEVEL_SEPARATOR,
				HIERACHY_LEVEL_ESCAPE);
		// One part gives the level, two give level@hierarchy, and three give
		// level@hierarchy@dimension. Any other count throws.
		switch (parts.length) {
		case 1:
			level = parts[0];
			hierarchy = null;
			dimension = null;
			break;
		case 2:
			level = parts[0];
			hierarchy = parts[1];
			dimension = null;
			break;
		case 3:
			level = parts[0];
			hierarchy = parts[1];
			dimension = parts[2];
			break;
		default:
			// Error.
			throw new QuartetException("Could not parse level description: " + levelDescription);
		}

		if(hierarchy != null){
			hierarchy = hierarchy.trim();
		}
		if(dimension != null){
			dimension = dimension.trim();
		}

		return getLevel(pivot, dimension, hierarchy, level.trim());
	}

	/**
	 * Extracts the {@link IDimension} with the given name from the pivot.
	 * 
	 * @param pivot
	 * @param dimension
	 * @return the {@link IDimension} with the given name from the cube.
	 */
	public static IDimension<? extends IHierarchy> getDimension(IActivePivot pivot, String dimension) {
		final List<? extends IDimension<? extends IHierarchy>> dims = pivot.getDimensions();
		for (final IDimension<? extends IHierarchy> dim : dims) {
			if (dim.getName().equals(dimension)) {
				return dim;
			}
		}
		return null;

	}

	/**
	 * Returns the {@link IHierarchy} with the given name.
	 * 
	 * @param pivot The {@link IActivePivot}
	 * @param dimension The name of the dimension in which the hierarchy belongs. May be null, in which case the hierarchy with the right name is searched in all dimensions and must be unique.
	 * @param hierarchy The name of the requested hierarchy.
	 * @return the hierarchy
	 */
	public static IHierarchy getHierarchy(IActivePivot pivot, String dimension, String hierarchy) {
		// With no dimension name, every dimension is searched. A hierarchy name found in two
		// dimensions throws, and one found nowhere gives null.
		if (dimension == null) {
			IHierarchy seenHier = null;
			for (IDimension<? extends IHierarchy> dim : pivot.getDimensions()) {
				final IHierarchy hier = getHierarchy(pivot, dim.getName(), hierarchy);
				if (hier != null) {
					if (seenHier != null) {
						throw new QuartetRuntimeException("The hierarchy exists in two dimensions " + hierarchy);
					}
					seenHier = hier;
				}
			}
			return seenHier;
		} else {
			final IDimension<? extends IHierarchy> dim = getDimension(pivot, dimension);
			if (dim == null) {
				return null;
			}
			for (IHierarchy hier : dim.getHierarchies()) {
				if (hier.getName().equals(hierarchy)) {
					return hier;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the {@link ILevel} with the given name.
	 * 
	 * @param pivot The {@link IActivePivot}
	 * @param dimension The name of the level's dimension
	 * @param hierarchyName The name of the requested level's hierarchy
	 * @param levelName The name of the requested level.
	 * @return the level
	 */
	public static ILevel getLevel(IActivePivot pivot, String dimension, String hierarchyName, String levelName) {
		// A given hierarchy that cannot be found throws, but a missing level inside it gives null.
		// With only a level name, every hierarchy is searched, and a name found twice throws using
		// both level paths.
		if (levelName == null) {
			return null;
		}
		if (hierarchyName != null) {
			// both hierarchy and level are specified
			final IHierarchy hier = getHierarchy(pivot, dimension, hierarchyName);
			if (hier == null) {
				throw new QuartetRuntimeException("Unable to find hierarchy " + hierarchyName + " in dimension "
						+ dimension + " from cube " + pivot.getId());
			}
			ILevel foundLevel = null;
			for (final ILevel level : hier.getLevels()) {
				if (level.getName().equals(levelName)) {
					foundLevel = level;
					break;
				}
			}
			return foundLevel;
		} else {
			// only level is specified
			ILevel foundLevel = null;
			for (IHierarchy hierarchy : pivot.getHierarchies()) {
				for (ILevel level : hierarchy.getLevels()) {
					if (levelName.equals(level.getName())) {
						if (foundLevel == null) {
							foundLevel = level;
						} else {
							throw new QuartetRuntimeException("Level " + levelName + " is not unique: "
									+ extractLevelPath(foundLevel.getLevelInfo()) + " and "
									+ extractLevelPath(level.getLevelInfo()));
						}
					}
				}
			}

			return foundLevel;
		}
	}

	/**
	 * Returns the (hierarchy, level) pair of ordinals with the given level name
	 * and hierarchy name.
	 * 
	 * @param pivot The {@link IActivePivot}
	 * @param dimensionName
	 * @param hierarchyName
	 * @param levelName
	 * @return (hierarchy, level) ordinals
	 */
	public static int[] getLevelOrdinals(IActivePivot pivot, String dimensionName, String hierarchyName, String levelName) {
		final ILevel level = getLevel(pivot, dimensionName, hierarchyName, levelName);
		if (level == null) {
			throw new QuartetRuntimeException("Unable to find level " + levelName + " in hierarchy "
					+ hierarchyName + " and dimension " + dimensionName + " from cube " + pivot.getId());
		}
		// The first element is the hierarchy ordinal and the second is the level ordinal.
		return new int[] { level.getHierarchyInfo().getOrdinal(), level.getOrdinal() };
	}

	public static List<? extends IHierarchy> adjustHierarchyList(
			List<? extends IHierarchy> hierarchies, final int targetSize) {
		
		// The result is indexed by ordinal, so index i holds the hierarchy whose ordinal is i.
		// Null inputs are skipped.
		List<IHierarchy> adjustedHierarchies = QfsLists.createList(targetSize);
		for (IHierarchy hier : hierarchies) {
			if (null != hier) {
				adjustedHierarchies.set(hier.getOrdinal(), hier);
			}
		}
		return adjustedHierarchies;
	}

	public static String extractLevelPath(ILevelInfo levelInfo) {

		final String levelName = levelInfo.getName();
		final String hierarchyName = levelInfo.getHierarchyInfo().getName();
		final String dimensionName = levelInfo.getHierarchyInfo().getDimensionInfo().getName();

		final StringBuilder sb = new StringBuilder();
		// For example, dimension Geo, hierarchy City and level Country give "Geo/City/Country".
		// The '/' here is a plain separator, not the escape used in descriptions.
		sb.append(dimensionName);
		sb.append('/');
		sb.append(hierarchyName);
		sb.append('/');
		sb.append(levelName);

		return sb.toString();
	}

	public static void extractObjectPath(Object[] pathBuffer, IAxisMember member) {
		// Fills the buffer from the member's depth down to 0 by walking up through its parents.
		// The buffer must be longer than that depth, and slots above it are left untouched.
		int d = member.getDepth();
		while (d >= 0) {
			pathBuffer[d] = member.getDiscriminator();
			d--;
			member = member.getParent();
		}
	}
	
}
