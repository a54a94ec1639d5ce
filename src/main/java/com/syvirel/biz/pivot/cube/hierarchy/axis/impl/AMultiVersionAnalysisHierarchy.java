package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IWritableAnalysisHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.AProperty;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base abstract class for multi-versioned analysis hierarchies.
 * <p>
 * Each level is either introspecting ({@link #getUseIntrospection(int)} is true) or not.
 * An introspecting level cannot be placed under a non-introspecting level.
 * <p>
 * Classes that extend this one must implement {@link #buildDiscriminatorPaths()}, which returns the
 * static discriminator paths that this hierarchy should expose.
 */
public abstract class AMultiVersionAnalysisHierarchy extends MultiVersionAxisHierarchy implements IAnalysisHierarchy {

	private static final long serialVersionUID = -3855546219664279526L;

	/** Static members hierarchy */
	protected AxisHierarchy staticMembersHierarchy;

	/** Default comparator used to sort the members of a level. */
	protected static final IComparator<Object> defaultComparator = new NaturalOrderComparator();

	/** The datastore session */
	protected transient IFilteredDatastoreSelectionSession datastore;

	/**
	 * Introspection fields map
	 */
	protected final Map<String, IField> fieldMap = new HashMap<String, IField>();

	/** Level dictionaries */
	protected transient IWritableDictionary<Object>[] levelDictionaries;

	/** Set to true when the static members were built at least once */
	protected boolean firstBuild = false;

	/** On if the All member is enabled. */
	protected final boolean isAllMembersEnabled;

	/**
	 * The base is built before this object exists, so the back-reference is set on it afterwards.
	 * AxisHierarchy instances inflated from it route their member contributions to this object
	 * through that reference.
	 */
	public AMultiVersionAnalysisHierarchy(IAnalysisHierarchyInfo hierarchyInfo) {
		super(new AnalysisHierarchyBase(hierarchyInfo), null, null);
		this.isAllMembersEnabled = hierarchyInfo.isAllMembersEnabled();

		((AnalysisHierarchyBase) base).setMvHierarchy(this);
	}

	/**
	 * On transaction commit that was started for the current version, identify all new static
	 * discriminator paths and merge them into the transaction deltas.
	 */
	@Override
	protected void beforeTransactionPrepareCommit(IAxisHierarchyTransaction t, IEpoch epoch) {
		// The override cannot throw checked exceptions, so merge and contribution failures are
		// rethrown unchecked and abort the commit.
		try {
			collectStaticMembers(t.getAddedDelta(), t.getRemovedDelta());
		} catch (MergeException | ContributionException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	public void setDatastoreSession(IFilteredDatastoreSelectionSession datastoreSession) {
		this.datastore = datastoreSession;
	}

	@Override
	public void setHierarchicalMapping(IHierarchicalMapping mapping) {
		List<? extends ILevel> levels = getLevels();

		// The All level has no dictionary, so the array is one shorter when the mapping reports an
		// All member. For example, 3 levels with All give 2 dictionaries.
		int numLevels = levels.size();
		boolean hasAllMember = mapping.hierarchyHasAll(getHierarchyInfo().getOrdinal());
		@SuppressWarnings("unchecked")
		IWritableDictionary<Object>[] dics = new IWritableDictionary[hasAllMember ? numLevels - 1 : numLevels];

		for (int levelOrdWithoutAll = 0; levelOrdWithoutAll < dics.length; levelOrdWithoutAll++) {
			dics[levelOrdWithoutAll] = getDictionary(mapping, levelOrdWithoutAll);
		}

		this.levelDictionaries = dics;
	}

	protected IWritableDictionary<Object> getDictionary(IHierarchicalMapping mapping, int levelOrdWithoutAll) {
		int hierOrd = getHierarchyInfo().getOrdinal();
		boolean hasAllMember = mapping.hierarchyHasAll(hierOrd);
		// Mapping coordinates count the All level, so the ordinal is shifted back by one. With
		// All, dictionary 0 reads the coordinate of level 1.
		int mappingIdx = mapping.getCoordinate(hierOrd,
				hasAllMember ? levelOrdWithoutAll + 1 : levelOrdWithoutAll);
		return (IWritableDictionary<Object>) mapping.getDictionaries()[mappingIdx];
	}

	@Override
	public void init() {
		// Introspection flags are stored on the hierarchy info before the levels are created from
		// them.
		boolean[] useIntrospection = new boolean[getLevelsCount()];
		for (int i = 0; i < getLevelsCount(); i++)
			useIntrospection[i] = getUseIntrospection(i);

		IWritableAnalysisHierarchyInfo infos = (IWritableAnalysisHierarchyInfo) getHierarchyInfo();
		infos.setUseIntrospection(useIntrospection);

		// Levels must be on the base before any version is created or any hierarchy is inflated
		// from it.
		List<ILevel> levels = createLevels();

		((AnalysisHierarchyBase) base).setLevels(levels);

		// Setup initial hierarchy version.
		setLatest(createVersion(Epoch.INITIAL_EPOCH, null));

		// initialize transaction state
		transaction = createNewTransaction();
	}

	protected List<ILevel> createLevels() {
		int nbLevels = getLevelsCount();
		List<ILevel> exposedLevels = new ArrayList<>(nbLevels);

		IExtendedPlugin<ILevel> levelPlugin = Registry.getExtendedPlugin(ILevel.class);

		int lvl = 0;
		// When enabled, the All level takes ordinal 0, so the loop below starts at ordinal 1.
		if (isAllMembersEnabled) {
			ILevelInfo allMemberInfo = HierarchiesUtil.buildAllMemberLevelInfo(getHierarchyInfo(), lvl);

			ILevel allLevel = (ILevel) ((IFactoryValue) levelPlugin.valueOf("Axis")).create(allMemberInfo);

			exposedLevels.add(allLevel);
			lvl++;
		}

		// Once a non-introspecting level is seen, any later introspecting level is rejected.
		// Non-introspecting levels must therefore be the deepest ones.
		boolean foundNonIntrospectingLevel = false;
		for (; lvl < nbLevels; lvl++) {
			ILevel analysisLevel;

			String levelName = getLevelName(lvl);
			ILevelInfo.LevelType levelType = getLevelType(lvl);
			boolean useIntropection = getUseIntrospection(lvl);

			if (!useIntropection) {
				ILevelInfo levelInfo = buildNonIntrospectingLevelInfo(levelName, lvl, levelType);

				analysisLevel = (ILevel) ((IFactoryValue) levelPlugin.valueOf("Axis")).create(levelInfo);
				foundNonIntrospectingLevel = true;
			} else {
				if (foundNonIntrospectingLevel)
					throw new QuartetRuntimeException("Cannot create a regular introspecting level under an analysis (non-introspecting) level");
				ILevelInfo levelInfo = buildIntrospectingLevelInfo(lvl, levelType);

				analysisLevel = (ILevel) ((IFactoryValue) levelPlugin.valueOf("Axis")).create(levelInfo);
			}

			exposedLevels.add(analysisLevel);
		}

		return exposedLevels;
	}

	public Map<String, IField> getFieldMap() {
		return fieldMap;
	}

	@Override
	public void setFieldMap(Map<String, IField> fields) {
		// The map is replaced, not merged. A null argument leaves it empty.
		fieldMap.clear();
		if (fields != null)
			fieldMap.putAll(fields);
	}

	public void contributeMember(AnalysisAxisHierarchy collector, Object[] memberPath, long contributionCount) throws ContributionException {
		collector.doContributeMember(memberPath, contributionCount);
	}

	@Override
	public IAnalysisHierarchyInfo getHierarchyInfo() {
		return (IAnalysisHierarchyInfo) ((AxisHierarchyBase) base).getHierarchyInfo();
	}

	/**
	 * Collect all static discriminator paths and place them into a new hierarchy
	 * {@link #staticMembersHierarchy}. The previous static members are merged into the removed
	 * delta and the new ones into the added delta.
	 */
	protected void collectStaticMembers(IAxisHierarchyCollector addedDelta, IAxisHierarchyCollector removedDelta)
			throws MergeException, ContributionException {
		// Static members are built on the first commit and rebuilt only when getNeedRebuild() is
		// true. Otherwise this commit adds no static deltas.
		if (getNeedRebuild() || !firstBuild) {
			// Static members reset
			if (staticMembersHierarchy != null) {
				// The old members are merged into the removed delta before clear(), which would
				// otherwise leave nothing to remove.
				removedDelta.merge(staticMembersHierarchy);
				staticMembersHierarchy.clear();
			}

			// Create the new hierarchy and add the new static members to it
			staticMembersHierarchy = fillStaticHierarchy();
			if (staticMembersHierarchy != null) {
				addedDelta.merge(staticMembersHierarchy);
			}

			firstBuild = true;
		}
	}

	protected AxisHierarchy createStaticHierarchy() {
		return ((AxisHierarchyBase) base).asAxisHierarchy();
	}

	/**
	 * Fill the static members analysis hierarchy
	 */
	protected AxisHierarchy fillStaticHierarchy() throws ContributionException {
		Collection<Object[]> discriminatorPaths = buildDiscriminatorPaths();

		if (null != discriminatorPaths) {
			boolean allMember = isAllMembersEnabled;
			AxisHierarchy staticHierarchy = createStaticHierarchy();

			for (Object[] member : discriminatorPaths) {
				// Null paths and paths shorter than the level count fail here, before anything is
				// contributed.
				checkDiscriminatorPath(member);

				// This overwrites index 0 of the caller's array in place. Paths must reserve that
				// slot for the All member.
				if (allMember) {
					member[0] = "AllMember";
				}

				staticHierarchy.contributeMember(member, 1);
				// Each member is also mapped into the level dictionaries. This requires
				// setHierarchicalMapping() to have run first.
				contributeToDictionaries(member);
			}

			return staticHierarchy;
		} else {
			return null;
		}
	}

	protected void contributeToDictionaries(Object[] contribution) {
		IWritableDictionary<Object>[] dics = levelDictionaries;
		// Dictionary l maps path element l + 1 when the All member is enabled. For example,
		// dictionary 0 maps member[1].
		int offset = isAllMembersEnabled ? 1 : 0;

		int numLevels = dics.length;
		for (int l = 0; l < numLevels; l++) {
			IWritableDictionary<Object> dic = dics[l];

			// levels without a dictionary are skipped
			if (dic != null) {
				dic.map(contribution[l + offset]);
			}
		}
	}

	/**
	 * Checks the given discriminator path.
	 * 
	 * @param path The path to check
	 */
	protected void checkDiscriminatorPath(Object[] path) throws ContributionException {
		if (path == null) {
			throw new NullPointerException("buildDiscriminatorPaths() cannot return null paths.");
		} else if (path.length < getLevelsCount()) {
			throw new ContributionException("buildDiscriminatorPaths() should return Object[] path of the same length as the number of levels (" + getLevelsCount() + "). The following Object[] size is only " + path.length + ": " + Arrays.deepToString(path));
		}
	}

	/**
	 * Builds the {@link ILevelInfo} for this level from the hierarchy information.<br>
	 * This is only used when {@link #getUseIntrospection(int)} returns true.<br>
	 * The newly created {@link ILevelInfo} is based on the field mapped to the level.
	 * 
	 * @param ordinal | The level ordinal
	 * @return The {@link ILevelInfo} instance.
	 */
	protected ILevelInfo buildIntrospectingLevelInfo(int ordinal, ILevelInfo.LevelType levelType) {
		IField field = getLevelField(ordinal);
		IProperty property = field.getProperty();
		// The field's default value becomes the level's unknown-member discriminator.
		return new LevelInfo(property.getName(), null, ordinal, new Field(property, field.getDataType(), getUnknownMemberDiscriminator(ordinal)), getLevelComparator(ordinal), ILevelInfo.ClassificationType.STANDARD, levelType, null, getHierarchyInfo());
	}

	/**
	 * Builds the {@link ILevelInfo} for this level from the hierarchy information.<br>
	 * This is only used when {@link #getUseIntrospection(int)} returns false.<br>
	 * The newly level info is based on the special {@link AnalysisLevelProperty}, to indicate that
	 * this hierarchy level cannot be introspected.
	 * 
	 * @param ordinal |The level ordinal
	 * @return The {@link ILevelInfo} instance.
	 */
	protected ILevelInfo buildNonIntrospectingLevelInfo(String name, int ordinal, ILevelInfo.LevelType levelType) {
		return new LevelInfo(name, null, ordinal, new Field(AnalysisLevelProperty.INSTANCE), getLevelComparator(ordinal), ILevelInfo.ClassificationType.NO_CLASSIFICATION, levelType, null, getHierarchyInfo());
	}

	/**
	 * Returns the default value of the field registered for this level. This is only used when a
	 * field is introspected.
	 */
	protected final Object getUnknownMemberDiscriminator(int levelOrdinal) {
		// The assertion is checked only with assertions enabled. A level missing from the field
		// map throws in any case.
		assert getUseIntrospection(levelOrdinal) : "This method is only valid for introspection levels. Level " + levelOrdinal + " is not an introspection level.";

		String levelName = getLevelName(levelOrdinal);

		IField field = fieldMap.get(levelName);

		if (field == null) {
			throw new QuartetRuntimeException("Unexpected introspection field (could not be found in schema): '" + levelName + "' at ordinal " + levelOrdinal);
		}

		return field.getDefault();
	}

	/**
	 * Does this level require introspection? The default implementation returns false.
	 */
	public boolean getUseIntrospection(int levelOrdinal) {
		return false;
	}

	/**
	 * Returns a single field mapped to the level at the given ordinal. The default implementation
	 * uses level names to infer the underlying field properties.
	 */
	public IField getLevelField(int levelOrdinal) {
		String levelName = getLevelName(levelOrdinal);

		if (fieldMap != null) {
			IField field = fieldMap.get(levelName);

			if (field == null) {
				throw new QuartetRuntimeException("Unexpected introspection field (could not be found in schema): '" + levelName + "' at ordinal " + levelOrdinal);
			}

			return field;
		} else {
			// Fallback to value by property name.
			return new Field((IProperty) Registry.create(IProperty.class, levelName));
		}
	}

	public ILevelInfo.LevelType getLevelType(int levelOrdinal) {
		return ILevelInfo.LevelType.REGULAR;
	}

	/**
	 * Returns the level name of the level at the given ordinal.
	 */
	public String getLevelName(int levelOrdinal) {
		final String prefix = getHierarchyInfo().getName();
		// Ordinal 0 uses the bare hierarchy name. For a hierarchy "H", the levels are named "H",
		// "H_1", "H_2".
		return (levelOrdinal == 0) ? prefix : (prefix + "_" + levelOrdinal);
	}

	/**
	 * Returns the comparator that will be used to sort members within this level. Default
	 * implementation returns the NaturalOrderComparator behavior.
	 */
	public IComparator<Object> getLevelComparator(int levelOrdinal) {
		return defaultComparator;
	}

	/**
	 * Indicate whether the static members of this hierarchy need to be rebuilt on the next commit.
	 */
	public boolean getNeedRebuild() {
		return false;
	}

	/** Special {@link IProperty} used to identify an analysis level that cannot be introspected */
	protected static final class AnalysisLevelProperty extends AProperty {

		private static final long serialVersionUID = 1L;

		/**
		 * This is the only instance. Any attempt to read or write through this property throws.
		 */
		public static final AnalysisLevelProperty INSTANCE = new AnalysisLevelProperty();

		private AnalysisLevelProperty() {
		}

		@Override
		public Object getValue(Object target) {
			throw new QuartetRuntimeException("Cannot introspect an analysis level");
		}

		public void setValue(Object target, Object value) {
			throw new QuartetRuntimeException("Cannot introspect an analysis level");
		}
	}
}
