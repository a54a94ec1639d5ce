package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.store.Types;
import com.selsaren.store.record.IDictionarizedRecordProperty;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.AHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * Basic implementation of {@link IAxisHierarchy}.
 * </p>
 */
public class AxisHierarchy extends AHierarchy implements IAxisHierarchyCollector {

	/** serialVersionUID */
	private static final long serialVersionUID = 4277703312645889849L;

	/** the levels of this hierarchy. */
	protected List<? extends ILevel> levels;

	/**
	 * For each level, this holds the record field index of its dictionarized field, or -1 when the
	 * level is not contributed to. It is null when dictionarized contributions are unsupported.
	 */
	protected transient int[] levelFieldIndexes;

	/**
	 * This is parallel to levelFieldIndexes, with a null entry for each level that is not
	 * contributed to.
	 */
	protected transient IDictionary<?>[] levelDictionaries;

	/**
	 * This is the number of contributed levels, or -1 when dictionarized contributions are
	 * unsupported.
	 */
	protected transient int contributionLevelCount;

	/** a dummy root member to simplify uniform operations on members. */
	protected RootAxisMember rootMember;

	/**
	 * Creates the hierarchy with the given levels.
	 * 
	 * @param hInfo Parent
	 * @param levels List of ILevelInfo
	 */
	public AxisHierarchy(IHierarchyInfo hInfo, List<? extends ILevelInfo> levels) {
		super(hInfo);
		initializeLevels(levels);
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return levels;
	}

	protected void initializeLevels(List<? extends ILevelInfo> levels) {
		// Initialize levels
		if (levels != null && !levels.isEmpty()) {
			List<ILevel> newLevels = new ArrayList<>(levels.size());
			// The level factory is the ILevel plugin registered under "Axis". Each level is
			// created from one level info.
			IFactoryValue<ILevel> levelFactory = Registry
					.<ILevel> getExtendedPlugin(ILevel.class).valueOf(new Object[] { "Axis" });
			for (ILevelInfo info : levels) {
				ILevel level = levelFactory.create(new Object[] { info });
				newLevels.add(level);
			}

			// Initialize the root member that serves as a convenient access point
			// for all member at depth 0;
			this.rootMember = createRootMember(levels);

			// Initialize other fields of the hierarchy, that depend on levels
			this.levels = newLevels;
			this.levelFieldIndexes = new int[newLevels.size()];
			this.levelDictionaries = QfsArrays.genericArray(IDictionary.class, newLevels.size());
			this.contributionLevelCount = 0;

			for (int l = 0; l < this.levels.size(); l++) {

				ILevel level = this.levels.get(l);
				ILevelInfo.ClassificationType classification = level.getLevelInfo().getClassificationType();

				// If any contributed level's field is not dictionarized, the dictionarized path is
				// turned off for the whole hierarchy. The arrays become null and the count becomes
				// -1, so supportsDictionarizedContributions() returns false. The levels stay
				// assigned because this.levels was set before the loop.
				if (classification != null && classification.shouldBeContributedTo()) {
					if (!Types.isDictionary(level.getLevelInfo().getField().getDataType())) {
						this.levelFieldIndexes = null;
						this.levelDictionaries = null;
						this.contributionLevelCount = -1;
						return;
					} else {
						IDictionarizedRecordProperty prop = (IDictionarizedRecordProperty) level.getProperty();
						this.levelFieldIndexes[l] = prop.getFieldIndex();
						this.levelDictionaries[l] = prop.getDictionary();
						this.contributionLevelCount++;
					}
				} else {
					// -1 marks a level that the dictionarized extract and contribute paths skip.
					this.levelFieldIndexes[l] = -1;
					this.levelDictionaries[l] = null;
				}

			}
		} else {
			// With no levels, there is no root member and the dictionarized path is disabled.
			this.levels = Collections.emptyList();
			this.levelFieldIndexes = null;
			this.levelDictionaries = null;
			this.contributionLevelCount = -1;
		}
	}

	/**
	 * Create the root member of this hierarchy
	 */
	protected RootAxisMember createRootMember(List<? extends ILevelInfo> levels) {
		return new RootAxisMember();
	}

	@Override
	public List<? extends ITransactionalAxisMember> retrieveMembers(int depth) {
		// Depth -1 is the root member, depth 0 is its children, and each pass of the loop goes one
		// level deeper. A depth past the deepest level yields an empty list.
		if (depth < -1) {
			throw new IllegalArgumentException(
					"[h=Hierarchy " + getName() + "]:Cannot retrieve member at depth = " + depth);
		}

		if (depth == -1) {
			return Collections.<ITransactionalAxisMember> singletonList(this.rootMember);
		}
		// Use the root member as a default entry point.
		List<ITransactionalAxisMember> members = new ArrayList<>(this.rootMember.getChildren().values());
		for (int i = 0; i < depth; i++) {
			List<ITransactionalAxisMember> buff = new ArrayList<>();
			for (ITransactionalAxisMember member : members) {
				buff.addAll(member.getChildren().values());
			}
			members = buff;
		}
		return members;
	}

	@Override
	public List<? extends ITransactionalAxisMember> retrieveMembers(Object[] objectPath) {
		// The path length sets the depth of the members returned. A path that is empty or longer
		// than the level count matches nothing. Each element narrows the set one level down: null
		// matches every child, a Collection matches any of its elements, and any other value must
		// equal a child's key. The walk stops as soon as nothing is left.
		if (objectPath.length == 0 || objectPath.length > getLevels().size()) {
			return Collections.emptyList();
		}

		List<ITransactionalAxisMember> currentMembers = new ArrayList<>();
		// Use the root member as a default entry point
		currentMembers.add(this.rootMember);

		for (Object discriminator : objectPath) {
			List<ITransactionalAxisMember> membersTmp = new ArrayList<>();
			// null is used as a wildcard.
			if (discriminator == null) {
				// Wildcard: match all the children
				for (ITransactionalAxisMember member : currentMembers) {
					membersTmp.addAll(member.getChildren().values());
				}
			} else if (discriminator instanceof Collection<?>) {
				// MultiMember: match with the children corresponding to the members
				Collection<?> targetDiscriminators = (Collection<?>) discriminator;
				for (ITransactionalAxisMember member : currentMembers) {
					for (Object _discriminator: targetDiscriminators) {
						ITransactionalAxisMember memberTmp = member.getChildren().get(_discriminator);
						if (memberTmp != null) {
							membersTmp.add(memberTmp);
						}
					}
				}
			} else {
				// Match with the child corresponding to the member
				for (ITransactionalAxisMember member : currentMembers) {
					ITransactionalAxisMember memberTmp = member.getChildren().get(discriminator);
					if (memberTmp != null) {
						membersTmp.add(memberTmp);
					}
				}
			}
			currentMembers = membersTmp;
			if (currentMembers.isEmpty()) {
				break;
			}
		}
		return currentMembers;
	}

	/**
	 * Retrieves the {@link ITransactionalAxisMember}s identified by a given member path. Similar to
	 * {@link #retrieveMembers(Object[])} but using names instead of discriminators at each level.
	 * <p>
	 * In case different members at the same level have the same name the method will retrieve all candidates.
	 * 
	 * @param stringPath A member path of names, <code>null</code> being used as a wildcard
	 * 
	 * @return the collection of members matching the path components
	 */
	public List<? extends ITransactionalAxisMember> retrieveMembers(String[] stringPath) {
		// This follows the same rules as the Object[] variant, except that names are matched
		// through retrieveChild and Collections get no special handling.
		if (stringPath.length == 0 || stringPath.length > getLevels().size()) {
			return Collections.emptyList();
		}
		
		List<ITransactionalAxisMember> currentMembers = new ArrayList<>();
		// Use the root member as a default entry point
		currentMembers.add(this.rootMember);
		
		for (String strDiscriminator : stringPath) {
			List<ITransactionalAxisMember> membersTmp = new ArrayList<>();
			// null is used as a wildcard.
			if (strDiscriminator == null) {
				// Wildcard: match all the children
				for (ITransactionalAxisMember member : currentMembers) {
					membersTmp.addAll(member.getChildren().values());
				}
			} else {
				// Match with the child corresponding to the member
				for (ITransactionalAxisMember member : currentMembers) {
					ITransactionalAxisMember memberTmp = member.retrieveChild(strDiscriminator);
					if (memberTmp != null) {
						membersTmp.add(memberTmp);
					}
				}
			}
			currentMembers = membersTmp;
			if (currentMembers.isEmpty()) {
				break;
			}
		}
		return currentMembers;
	}

	@Override
	public ITransactionalAxisMember getChild(IAxisMember parent, Object discriminator) {
		// Only the first member matching the parent's path is used. With a single match per level,
		// that is the parent itself.
		List<? extends ITransactionalAxisMember> p = retrieveMembers((Object[]) parent.getObjectPath());
		if (p.isEmpty()) {
			return null;
		}
		return p.get(0).getChildren().get(discriminator);
	}

	@Override
	public ITransactionalAxisMember retrieveChild(IAxisMember parent, String name) {
		List<? extends ITransactionalAxisMember> p = retrieveMembers((Object[]) parent.getObjectPath());
		if (p.isEmpty()) {
			return null;
		}
		return p.get(0).retrieveChild(name);
	}

	public List<? extends ITransactionalAxisMember> getChildren(IAxisMember parent) {
		// Cheaper than ArrayUtils.add(parent.getObjectPath(), null)
		// Remember that the length of the object path determines the
		// retrieval depth.
		Object[] path = Arrays.copyOf(parent.getObjectPath(), (parent.getDepth() + 2));
		return retrieveMembers(path);
	}

	public Iterator<? extends ITransactionalAxisMember> getChildrenIterator(IAxisMember parent) {
		return getChildren(parent).iterator();
	}

	/**
	 * This counts the children of every member one level up, so its cost grows with the size of
	 * that level.
	 */
	public int estimateLevelCardinality(int levelOrdinal) {
		// Trivial case
		if (0 == levelOrdinal) {
			return retrieveMembers(0).size();
		}

		// Default implementation is not very efficient
		List<? extends ITransactionalAxisMember> members = retrieveMembers(levelOrdinal - 1);
		int count = 0;
		for (ITransactionalAxisMember member : members) {
			count += member.getChildren().size();
		}
		return count;
	}

	public int estimateChildren(IAxisMember parent) {
		List<? extends IParentAxisMember> p = retrieveMembers((Object[]) parent.getObjectPath());
		if (p.isEmpty()) {
			return 0;
		}
		return p.get(0).getChildren().size();
	}

	public Object[] extractMember(IRecordReader record) throws ContributionException {
        final int levelCount = getLevels().size();
		Object[] tuple = new Object[levelCount];
        extractMember(record, tuple);
		return tuple;
	}

    @Override
    public boolean extractMember(IRecordReader record, Object[] buffer) throws ContributionException {
        final int levelCount = getLevels().size();
        // The buffer must be exactly one slot per level. The check runs before any slot is
        // written.
        if(buffer == null || buffer.length != levelCount) {
            throw new IllegalArgumentException("Invalid buffer (expected size " + levelCount + ") " + Arrays.deepToString(buffer));
        }
        // l is declared outside the loop so the catch block can report the level whose value
        // failed.
        int l = 0;
        try {
            for (l = 0; l < levelCount; l++) {
                buffer[l] = levels.get(l).getValue(record);
            }
        } catch (QuartetException | RuntimeException e) {
            throw new ContributionException(
                    e,
                    "activepivot-core",
                    "EXC_CLASSIF_OBJECT_FAILED_INTROSPECTION",
                    new Object[] {
                    levels.get(l),
                    levels.get(l).getProperty().getExpression(),
                    ALevel.getValueAsString(record) });
        }
        // This always returns true. Failures surface as ContributionException.
        return true;
    }

	@Override
	public boolean supportsDictionarizedContributions() {
		return levelDictionaries != null;
	}

	@Override
	public boolean extractDictionarizedMember(IRecordReader record, int[] buffer)
			throws ContributionException {
        // The buffer must have exactly one slot per contributed level. This path only applies when
        // supportsDictionarizedContributions() is true, because levelFieldIndexes is null
        // otherwise.
        assert buffer.length == getNumberOfContributedLevels() : "Buffer is not of the proper size, expected " + getNumberOfContributedLevels() + " was " + buffer.length;

		int levelIdx = 0;
		int bufferIdx = 0;
		try {
			// Only levels with a field index other than -1 write to the buffer, so the buffer
			// holds dictionary ids packed in level order. levelIdx counts every level so the error
			// can name the level that failed.
			for (int field : this.levelFieldIndexes) {
				if (field != -1) {
					buffer[bufferIdx] = record.readInt(field);
					bufferIdx++;
				}
				levelIdx++;
			}
		}  catch (RuntimeException e) {
            throw new ContributionException(
                    e,
                    "activepivot-core",
                    "EXC_CLASSIF_OBJECT_FAILED_INTROSPECTION",
                    new Object[] {
                    levels.get(levelIdx),
                    levels.get(levelIdx).getProperty().getExpression(),
                    ALevel.getValueAsString(record) });
        }

        return true;

	}

	@Override
	public int getNumberOfContributedLevels() {
		// Without dictionarized support, every level counts as contributed.
		if (supportsDictionarizedContributions()) {
			return this.contributionLevelCount;
		} else {
			assert this.contributionLevelCount == -1 : "No contributions have been found.";
			assert this.levelFieldIndexes == null : toString();
			assert this.levelDictionaries == null : toString();
			return this.levels.size();
		}
	}

	protected boolean isSlicing() {
		// This reads level 0, so it needs at least one level.
		return !ILevelInfo.ClassificationType.ALL.equals(levels.get(0).getLevelInfo().getClassificationType());
	}

	@Override
	public void contributeMember(Object[] memberPath, long contributionCount) throws ContributionException {
		this.rootMember.contributeMember(this, memberPath, contributionCount);
	}

	@Override
	public void contributeDictionarizedMember(int[] dictionarizedMemberPath, Object[] memberBuffer, long contributionCount)
			throws ContributionException {

		// This reverses extractDictionarizedMember. The dictionary ids are packed in level order,
		// while memberBuffer is indexed by level. For example, with field indexes [-1, 4, 7] and
		// ids [x, y], memberBuffer[1] and memberBuffer[2] are filled and memberBuffer[0] is left
		// untouched. The loop ends once every id is consumed, so trailing non-contributed levels
		// are never visited.
		int bufferIdx = 0;
		int levelIdx = 0;
		while (bufferIdx < dictionarizedMemberPath.length) {
			if (levelDictionaries[levelIdx] != null) {
				memberBuffer[levelIdx] = levelDictionaries[levelIdx].read(dictionarizedMemberPath[bufferIdx]);
				bufferIdx++;
			} else {
				assert levelFieldIndexes[levelIdx] == -1 : "For level: " + levelIdx + ", field indexes"
						+ Arrays.toString(levelFieldIndexes) + ", dicos: " + Arrays.toString(levelDictionaries)
						+ ", members: " + Arrays.toString(memberBuffer) + " of hierarchy " + getName();
			}
			levelIdx++;
		}
		this.contributeMember(memberBuffer, contributionCount);
	}

	public void merge(IHierarchy hierarchyToMerge, boolean toRemove, List<IMember> added, List<IMember> removed)
			throws MergeException {
		// Both hierarchies must be AxisHierarchy instances, otherwise the cast throws
		// ClassCastException.
		AxisHierarchy _hierarchyToMerge = (AxisHierarchy) hierarchyToMerge;
		this.rootMember.merge(
				this,
				_hierarchyToMerge,
				_hierarchyToMerge.rootMember,
				toRemove,
				added,
				removed);
	}

	@Override
	public void merge(IHierarchy hierarchyToMerge) throws MergeException {
		// A null hierarchy is ignored. Any other type that is not an AxisHierarchy is rejected.
		if (hierarchyToMerge instanceof AxisHierarchy) {
			// This is an add-merge, and the added and removed members are not collected.
			merge(hierarchyToMerge, false, null, null);
		} else if (hierarchyToMerge != null) {
			throw new UnsupportedOperationException(
					"Cannot merge " + hierarchyToMerge + " into an AxisHierarchy");

		}
	}

	public void clear() {
		// clear all children of the root member
		rootMember.clear();
	}

	@Override
	public Properties getProperties() {
		return this.hierarchyInfo.getProperties();
	}

	/**
	 * @return A deep clone of the levels of this hierarchy
	 */
	protected List<ILevel> cloneLevels() {
		List<ILevel> clonedLevels = new ArrayList<>();
		for (ILevel level : levels) {
			clonedLevels.add(level.clone());
		}
		return clonedLevels;
	}

	/**
	 * Factory method for create the map used to store AxisMember children.
	 * 
	 * @return a new map.
	 */
	protected Map<Object, ITransactionalAxisMember> createMap() {
		return new THashMap<Object, ITransactionalAxisMember>();
	}

	/**
	 * This method is used to create an {@link TransactionalAxisMember}.
	 */
	public ITransactionalAxisMember createMember(Object discriminator, String name, ITransactionalAxisMember parent) {
		// A null parent means the new member sits directly under the root, at depth 0.
		int depth = (parent == null) ? 0 : parent.getDepth() + 1;
		if (depth > levels.size()) {
			throw new IllegalArgumentException(" Depth is " + depth + ", but maximum depth is " + getLevels().size());
		}
		// The last argument is the index of the deepest level.
		return new TransactionalAxisMember(discriminator, name, levels.get(depth).getLevelInfo(), parent, this.levels.size() - 1);
	}

	/**
	 * This method creates a clone of this hierarchy (including the same levels of this object). The clone will contain
	 * specified members. The provided members contain the full object path for the member
	 * selection.
	 */
	@Override
	public AxisHierarchy cloneWithMembers(@SuppressWarnings("rawtypes") List<? extends IMember> members) {
		// The public variant increments contribution counts. cloneWithInitialMembers passes false
		// instead.
		return cloneWithMembers((List) members, true);
	}

	protected AxisHierarchy cloneWithMembers(List<? extends IAxisMember> members, boolean incrementCount) {
		int numMembers = members != null ? members.size() : 0;
		// A null or empty selection gives null, not an empty clone.
		if (numMembers == 0) {
			return null;
		}

		// The clone gets freshly created levels built from the same level infos. It receives none
		// of this hierarchy's members except those contributed below.
		AxisHierarchy clone = new AxisHierarchy(getHierarchyInfo(), HierarchiesUtil.getLevelInfo(this));

		// Contribute the provided selection to the clone.
		clone.contributeMembers(incrementCount, members);
		return clone;
	}

	public void contributeMembers(List<? extends IParentAxisMember> members, boolean contributeCount) {
		List<? extends ILevel> levels = getLevels();
		int numLevels = levels.size();
		// One path buffer is reused for all members. The tail is reset for each member so that
		// discriminators left by a deeper previous member do not leak.
		Object[] path = new Object[numLevels];

		for (IParentAxisMember member : members) {

			// Build path using the ancestors (at least 1 at this point)
			IParentAxisMember current = member;
			for (; current != null; current = current.getParent()) {
				path[current.getDepth()] = current.getDiscriminator();
			}

			// The current member is at depth d.
			// The discriminator of the child at depth d+1 should be null,
			// the one at d+2 also, etc.
			for (int l = member.getDepth() + 1; l < numLevels; l++) {
				path[l] = null;
			}

			// Contribute the member at the generated path.
			rootMember.contribute(this, member, path, contributeCount);
		}
	}

	public void contributeMembers(boolean incrementCount, List<? extends IAxisMember> members) {

		for (IAxisMember member : members) {
			// Contribute the member through the root member.
			rootMember.contribute(this, member, incrementCount);
		}

	}

	// ========================================================================
	// Utility protected classes
	// ========================================================================

	/**
	 * This class provides a root member to simplify uniform access to members at different depths.
	 */
	protected class RootAxisMember implements ITransactionalAxisMember {

		/**
		 * Default serial version UID
		 */
		private static final long serialVersionUID = 2181981329587444197L;

		/** The children map */
		protected Map<Object, ITransactionalAxisMember> childMembers;

		protected RootAxisMember() {
			// The outer createMap() is used so that a subclass override also applies to the root's
			// map.
			this.childMembers = AxisHierarchy.this.createMap();
		}

		@Override
		public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
			return childMembers;
		}

		/**
		 * Factory method
		 * 
		 * @return A deep clone of this root member
		 */
		@Override
		public RootAxisMember clone() {
			// The children are cloned one by one, while the keys are shared.
			RootAxisMember clone = createClone();
			Map<Object, ITransactionalAxisMember> cloneChildMembers = clone.childMembers;
			for (Map.Entry<Object, ITransactionalAxisMember> childEntry : childMembers.entrySet()) {
				cloneChildMembers.put(
						childEntry.getKey(),
						childEntry.getValue().clone());
			}
			return clone;
		}

		/**
		 * Not public, only exist for overriding purposes
		 * 
		 * @return an empty clone of this root member
		 */
		protected RootAxisMember createClone() {
			return new RootAxisMember();
		}

		@Override
		public void contributeMember(IHierarchy hierarchy, Object[] memberPath, long contributionCount)
				throws ContributionException {
			ITransactionalAxisMember selectedChild = null;

			Object discriminator;
			// When the first level is classified ALL, every contribution goes under the single
			// child keyed "AllMember", whatever memberPath[0] holds.
			if (!isSlicing()) {
				// No classification. All records are associated with the AllMember
				discriminator = "AllMember";
			} else {
				discriminator = memberPath[0];
			}

			selectedChild = this.childMembers.get(discriminator);

			if (selectedChild == null) {
				// The child's name is the discriminator's toString(), so the discriminator must
				// not be null.
				selectedChild = createMember(discriminator, discriminator.toString(), null);
				childMembers.put(selectedChild.getDiscriminator(), selectedChild);
			}
			selectedChild.contributeMember(hierarchy, memberPath, contributionCount);
		}

		@Override
		public void contribute(IHierarchy hierarchy, IParentAxisMember member, Object[] path, boolean contributeCount) {
			Object discriminator = path[0];
			ITransactionalAxisMember selectedChild = this.childMembers.get(discriminator);

			if (selectedChild == null) {
				selectedChild = createMember(discriminator, discriminator.toString(), null);
				childMembers.put(selectedChild.getDiscriminator(), selectedChild);
			}
			selectedChild.contribute(hierarchy, member, path, contributeCount);
		}

		@Override
		public void contribute(IHierarchy hierarchy, IAxisMember member, boolean incrementCount) {
			// Use the highest ancestor for linking members whose associated underlying value is only at one
			// level, even if the depth is greater.

			// Indeed discriminators do not have any notion of depth. And a member that plays the part of an AllLevel
			// can be associated with just any discriminator.

			Object discriminator = AxisMember.getHighestAncestor(member).getDiscriminator();
			ITransactionalAxisMember selectedChild = this.childMembers.get(discriminator);

			if (selectedChild == null) {
				selectedChild = createMember(discriminator, discriminator.toString(), null);
				childMembers.put(selectedChild.getDiscriminator(), selectedChild);
			}
			selectedChild.contribute(hierarchy, member, incrementCount);
		}

		public void merge(
				IHierarchy hierarchyBase,
				IHierarchy hierarchyToMerge,
				IParentAxisMember memberToMerge,
				boolean toRemove,
				List<IMember> addedMembers,
				List<IMember> removedMembers)
						throws MergeException {

			try {
				if (toRemove) {
					// Any failure is wrapped in a MergeException that names this hierarchy.
					MergeUtils.removeMerge(hierarchyBase, hierarchyToMerge, this, memberToMerge, removedMembers);
				} else {
					MergeUtils.addMerge((AxisHierarchy) hierarchyBase, hierarchyToMerge, this, memberToMerge, addedMembers);
				}
			} catch (Exception e) {
				throw new MergeException("Error merging " + AxisHierarchy.this.getName() + " hierarchy", e);
			}

		}

		@Override
		public void mergeMemberValues(IHierarchy baseHierarchy, IHierarchy toMergeHierarchy, IParentAxisMember toMergeMember,
				boolean toRemove) {
			// empty
		}

		@Override
		public void mergeLeafMemberValues(IHierarchy baseHierarchy, IHierarchy toMergeHierarchy, IParentAxisMember member,
				boolean toRemove) {
			// empty

		}

		@Override
		public ITransactionalAxisMember retrieveChild(String name) {
			// This is a linear scan, and the first child whose name matches is returned.
			for (ITransactionalAxisMember member : this.childMembers.values()) {
				if (member.getName().equals(name)) {
					return member;
				}
			}
			return null;
		}

		@Override
		public void clear() {

			// Iterate over child members, clear() them recursively, then
			// clear the outer map.
			for (ITransactionalAxisMember child : childMembers.values()) {
				child.clear();
			}

			childMembers.clear();
		}

		@Override
		public boolean isEmpty() {
			// Empty only if all children are empty.
			for (ITransactionalAxisMember child : childMembers.values()) {
				if (!child.isEmpty()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public long getContributorsCount() {
			long count = 0;
			for (ITransactionalAxisMember child : childMembers.values()) {
				count += child.getContributorsCount();
			}
			return count;
		}

		@Override
		public int getDepth() {
			// Depth -1 keeps children at depth 0 and matches retrieveMembers(-1).
			return -1;
		}

		public int getDeepestLevel() {
			return AxisHierarchy.this.levels.size() - 1;
		}

		@Override
		public ITransactionalAxisMember getParent() {
			// This root member has no parent
			return null;
		}

		@Override
		public Object getDiscriminator() {
			// This root member has no discriminator
			// (the children of this root are referenced with the 'real' discriminators,
			// precomputes ones)
			throw new UnsupportedOperationException();
		}

		@Override
		public String getName() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object[] getObjectPath() {
			// Return an empty array
			return new Object[0];
		}

		public Properties getProperties() {
			throw new UnsupportedOperationException();
		}

		@Override
		public ILevelInfo getLevelInfo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return AxisHierarchy.this.getHierarchyInfo();
		}

	}

	@Override
	public boolean isEmpty() {
		// This is a fast path. Otherwise the hierarchy is non-empty only if some branch reaches a
		// member with no children.
		if (rootMember.isEmpty()) {
			return true;
		}
		return isEmpty(this);
	}

	/**
	 * Checks if a {@link IAxisHierarchy} has no member at depth 0 that leads to a leaf.
	 * 
	 * @param hierarchy {@link IAxisHierarchy} to test
	 * @return false if one of its members at depth 0 is a leaf or has a descendant which is a leaf, true otherwise
	 * @see #hasLeafChild(IAxisHierarchy, IAxisMember)
	 */
	protected static boolean isEmpty(IAxisHierarchy hierarchy) {
		Collection<? extends IAxisMember> members = hierarchy.retrieveMembers(0);

		if (null == members || members.isEmpty()) {
			return true;
		}

		for (IAxisMember member : members) {
			if (hasLeafChild(hierarchy, member)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if a {@link IAxisMember} is a leaf or has at least a descendant which is a leaf (at deepest level of a {@link IAxisHierarchy}).
	 * 
	 * @param hierarchy {@link IAxisHierarchy} owning the member
	 * @param member to test
	 * @return true if it is a leaf or has at least a descendant which is a leaf (at deepest level of a {@link IAxisHierarchy}), false otherwise
	 */
	protected static boolean hasLeafChild(IAxisHierarchy hierarchy, IAxisMember member) {
		Collection<? extends IAxisMember> children = hierarchy.getChildren(member);
		// A member with no children counts as a leaf, whatever its depth.
		if (children.isEmpty()) {
			return true;
		}

		for (IAxisMember child : children) {
			if (hasLeafChild(hierarchy, child)) {
				return true;
			}
		}

		return false;
	}

	public boolean containsMeasureGroups(Set<String> measureGroupsToMerge) {
		return hierarchyInfo.getDimensionInfo().getGroups().containsAll(measureGroupsToMerge);
	}

	public AxisHierarchy cloneWithInitialMembers(List<? extends IAxisMember> members) {
		return cloneWithMembers(members, false);
	}

	public boolean hasMdxLeafMember(int lvlOrdinal) {
		throw new UnsupportedOperationException();
	}

}
