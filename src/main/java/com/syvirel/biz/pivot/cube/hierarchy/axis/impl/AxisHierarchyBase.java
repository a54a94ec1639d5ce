package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.util.impl.IndentedStringBuilder;
import com.selsaren.store.Types;
import com.selsaren.util.IRangeUnion.Range;
import com.selsaren.util.impl.RangeUtil;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Base implementation for the dimensions wrapping multi-version dimensions.
 */
public class AxisHierarchyBase {

	
	private static final Logger logger = Logger.getLogger(AxisHierarchyBase.class.getName());

	/** Constant to represent 'no end' instances*/
	public static final long NO_END = Long.MAX_VALUE;

	/** The hierarchy info */
	protected final IHierarchyInfo hierarchyInfo;

	/** The ordered list of level information objects */
	protected List<ILevelInfo> levelInfos;

	/** The ordered list of level objects */
	protected List<? extends ILevel> levels;

	/** The root member of the multi version hierarchy */
	protected MultiVersionAxisMember rootAxisMember;

	/**
	 * Per level, the number of mdx leaf members in the latest state. The mergers update it and
	 * afterMerge turns it into ranges.
	 */
	protected int[] mdxLeafMemberCount;

	/**
	 * Per level, the ordered epoch ranges in which the level held at least one mdx leaf member.
	 * Only the last range can be open, meaning its end is Long.MAX_VALUE, and it is open exactly
	 * while the level still has such members.
	 */
	protected AtomicReferenceArray<Range[]> hasMdxLeafMember;

	/** Predicate used to search and iterate over member alive in the given epoch.*/
	protected static final Predicate<IMultiVersionAxisMember> alivePredicate = new EpochPredicate(Long.MAX_VALUE);
	
	/** Convert a member name to its discriminator. */
	protected Function<String, Object>[] nameToDiscriminators;
	
	/**
	 * Build an {@code AxisHierarchyBase} with the specified hierarchy and levels information.
	 *
	 * @param hierarchyInfo the hierarchy info
	 * @param levels the level info
	 */
	public AxisHierarchyBase(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levels) {
		this.hierarchyInfo = hierarchyInfo;
		initializeLevels(levels, true);
	}

	/**
	 * Returns this hierarchy info.
	 *
	 * @return the hierarchy info.
	 */
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	/**
	 * Returns the level info.
	 *
	 * @return the level info.
	 */
	public List<ILevelInfo> getLevelInfo() {
		return levelInfos;
	}

	/**
	 * Returns level objects. May be null if no level was provided.
	 *
	 * @return the levels, or null
	 */
	public List<? extends ILevel> getLevels() {
		return levels;
	}

	/**
	 * Initializes all levels based on the provided level info.
	 *
	 * @param levels the level info.
	 * @param buildLevels if <code>true</code>, it builds the {@link ILevel} objects.
	 */
	protected void initializeLevels(List<? extends ILevelInfo> levels, boolean buildLevels) {
		// With null or empty levels no field is set, so levelInfos, levels, nameToDiscriminators
		// and rootAxisMember all stay null.
		if (levels != null && !levels.isEmpty()) {
			levelInfos = new ArrayList<>(levels);
			if (buildLevels) {
				IFactoryValue<ILevel> levelFactory = Registry.getExtendedPlugin(ILevel.class).valueOf("Axis");
				List<ILevel> list = new ArrayList<>(levels.size());
				for (ILevelInfo info : levels) {
					list.add(levelFactory.create(info));
				}
				this.levels = list;
			}
			this.nameToDiscriminators = levels.stream()
					.map(AxisHierarchyBase::buildNameToDiscriminatorConverter)
					.toArray(Function[]::new);
			// initializeLevels is expected to run at most once per instance, because the counters
			// below would otherwise be reset while in use.
			assert this.mdxLeafMemberCount == null : "No hasMdxLeafMember should have been defined.";
			this.mdxLeafMemberCount = new int[levels.size()];
			this.hasMdxLeafMember = new AtomicReferenceArray<>(new Range[levels.size()][0]);
			// The deepest level is seeded with count 1 and a range covering every epoch. discard
			// stops one level short, so this range is never trimmed.
			this.mdxLeafMemberCount[levels.size()-1] = 1;// data-level (always considered as non-empty)
			this.hasMdxLeafMember.set(levels.size()-1, new Range[]{new Range(0L, Long.MAX_VALUE)});
			this.rootAxisMember = new MultiVersionRootAxisMember(getHierarchyInfo(),
					levelInfos.get(0).getComparator(),
					levels.size()-1);
		}
	}
	
	protected static Function<String, Object> buildNameToDiscriminatorConverter(ILevelInfo info) {
		final int dataType = info.getField().getDataType();
		final int type;
		// Dictionarized fields are converted using their underlying type.
		if(Types.isDictionary(dataType)) {
			type = Types.undictionarize(dataType);
		} else {
			type = dataType;
		}
		// Each supported physical type gets a converter from a member name to a discriminator.
		// Numeric converters return null on unparseable input instead of throwing, so getChild
		// falls back to a name search. Two cases always return null, which forces that search; one
		// returns the name unchanged. Any other type is rejected when the levels are initialised.
		switch (Types.getPhysicalType(type)) {
		case Types.TYPE_INT:
			return input -> {
				try {
					return Integer.valueOf(input);
				} catch (NumberFormatException e) {
					return null;
				}
			};
		case Types.TYPE_LONG:
			return input -> {
				try {
					return Long.valueOf(input);
				} catch (NumberFormatException e) {
					return null;
				}
			};
		case Types.TYPE_FLOAT:
			return input -> {
				try {
					return Float.valueOf(input);
				} catch (NumberFormatException e) {
					return null;
				}
			};
		case Types.TYPE_DOUBLE:
			return input -> {
				try {
					return Double.valueOf(input);
				} catch (NumberFormatException e) {
					return null;
				}
			};
		case Types.TYPE_STRING: return input -> input;
		case Types.TYPE_BOOLEAN:
		case Types.TYPE_OBJECT: return input -> null;
		default:
			throw new IllegalArgumentException("The level "+
					info.getName() +
					" on hierarchy "+
					info.getHierarchyInfo().getName() +
					" contains member of unsupported type : "+
					Types.getTypeString(type) +
					". The supported types are Object, String, boolean, int, long, double, float.");
		}
	}

	/**
	 * Creates a {@link MultiVersionAxisMemberFactory} from this hierarchy.
	 *
	 * @return a {@link MultiVersionAxisMemberFactory}, not null.
	 */
	protected MultiVersionAxisMemberFactory createMemberFactory() {
		return new MultiVersionAxisMemberFactory(rootAxisMember, getLevelInfo());
	}

	/**
	 * Retrieves all the admissible members of this hierarchy at the given epoch at the given depth.
	 * <ul>
	 * 	<li>Level depth are 0 based.</li>
	 *  <li>Root member is the member at the level -1.</li>
	 * </ul>
	 * 
	 * For example:
	 *
	 * <pre>
	 *          Level -1 :                     Axis
	 *                                      /    |    \
	 *                                     /     |     \
	 *          Level 0 :                 root1  root2  root3
	 *          Level 1 :               /  |  \         /   \
	 *                         Member1 Mem2 Mem3   Member4 Mem5
	 *          Level 2 :       /   \
	 *                      Mem11 Mem12
	 * </pre>
	 *
	 * <ul>
	 * 	<li>retrieveMembers(epoch, -1) will return {@code Axis}</li>
	 *  <li>retrieveMembers(epoch, 0) will return {@code {root1, root2, root3}}</li>
	 *  <li>retrieveMembers(epoch, 1) will return {@code {Member1, Mem2, Mem3, Member4, Mem5}}</li>
	 *  <li>retrieveMembers(epoch, 2) will return {@code {Mem11, Mem12}}</li>
	 * </ul>
	 *
	 * @param epochPredicate {@link Predicate} to test against the multiversion data
	 * @param depth of the member from the root
	 *
	 * @return the list of members.
	 */
	public List<? extends IAxisMember> retrieveMembers(Predicate<IMultiVersionAxisMember> epochPredicate, int depth) {
		// Any negative depth returns the root member itself.
		if (depth < 0) {
			return Collections.singletonList(rootAxisMember.getUnderlying());
		}
		List<IAxisMember> result = new ArrayList<>();
		List<IMultiVersionAxisMember> currentMembers = Collections.singletonList(rootAxisMember);
		boolean isLastLoop = false;
		// Intermediate levels are filtered with the predicate into the next frontier. Only the
		// last level is read through the filtering iterator, which yields unversioned members. The
		// walk stops early once a level is empty.
		for (int i = 0; i <= depth; i++) {
			ArrayList<IMultiVersionAxisMember> membersTmp;
			if (i == depth) {
				isLastLoop = true;
				membersTmp = null;
			} else {
				membersTmp = new ArrayList<>();
			}
			for (IMultiVersionAxisMember member : currentMembers) {
				if (isLastLoop) {
					Iterator<? extends IAxisMember> it = getChildrenIterator(member, epochPredicate);
					while (it.hasNext()) {
						result.add(it.next());
					}
				} else {
					for (IMultiVersionAxisMember child : member.getChildren()) {
						if (epochPredicate.test(child)) {
							membersTmp.add(child);
						}
					}
				}
			}
			if (!isLastLoop) {
				currentMembers = membersTmp;
				if (currentMembers.isEmpty()) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Retrieves the list of members at the bottom of this path from a {@code stringPath} and an epoch.
	 *
	 * @param epochPredicate {@link Predicate} to test against the multiversion data
	 * @param stringPath to search
	 *
	 * @return the list of members
	 *
	 */
	public List<? extends IAxisMember> retrieveMembers(Predicate<IMultiVersionAxisMember> epochPredicate, String[] stringPath) {
		List<IAxisMember> result = new ArrayList<>();
		List<IMultiVersionAxisMember> currentMembers = Collections.singletonList(rootAxisMember);
		boolean isLastLoop = false;
		// An empty path runs no iteration and returns an empty list. A null entry matches every
		// alive child at that level.
		for (int i = 0; i < stringPath.length; i++) {
			String name = stringPath[i];
			ArrayList<IMultiVersionAxisMember> membersTmp;
			if (i == stringPath.length - 1) {
				isLastLoop = true;
				membersTmp = null;
			} else {
				membersTmp = new ArrayList<>();
			}
			if(name == null) {
				for (IMultiVersionAxisMember member : currentMembers) {
					if (isLastLoop) {
						Iterator<? extends IAxisMember> it = getChildrenIterator(member, epochPredicate);
						while (it.hasNext()) {
							result.add(it.next());
						}
					} else {
						for (IMultiVersionAxisMember child : member.getChildren()) {
							if (epochPredicate.test(child)) {
								membersTmp.add(child);
							}
						}
					}
				}
			} else {
				for (IMultiVersionAxisMember member : currentMembers) {
					IMultiVersionAxisMember child = getChild(epochPredicate, member, name);
					if (child != null) {
						if (isLastLoop) {
							result.add(child.getUnderlying());
						} else {
							membersTmp.add(child);
						}
					}
				}
			}
			if (!isLastLoop) {
				currentMembers = membersTmp;
				if (currentMembers.isEmpty()) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Retrieves the list of members controlled by {@code objectPath} and the epoch.
	 *
	 * @param epochPredicate {@link Predicate} to test against the multiversion data
	 * @param objectPath
	 *
	 * @return the list of members controlled by {@code objectPath} at this epoch
	 */
	public List<? extends IAxisMember> retrieveMembers(Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath) {
		List<IAxisMember> result = new ArrayList<>();
		List<IMultiVersionAxisMember> currentMembers = Collections.singletonList(rootAxisMember);
		boolean isLastLoop = false;
		for (int i = 0; i < objectPath.length; i++) {
			Object discriminator = objectPath[i];
			ArrayList<IMultiVersionAxisMember> membersTmp;
			if (i == objectPath.length - 1) {
				isLastLoop = true;
				membersTmp = null;
			} else {
				membersTmp = new ArrayList<>();
			}
			if(discriminator == null) {
				for (IMultiVersionAxisMember member : currentMembers) {
					if (isLastLoop) {
						Iterator<? extends IAxisMember> it = getChildrenIterator(member, epochPredicate);
						while (it.hasNext()) {
							result.add(it.next());
						}
					} else {
						for (IMultiVersionAxisMember child : member.getChildren()) {
							if (epochPredicate.test(child)) {
								membersTmp.add(child);
							}
						}
					}
				}
			} else {
				// A collection entry matches any of its discriminators. Duplicates in the
				// collection give duplicate results, and missing or dead ones are skipped.
				if(discriminator instanceof Collection) {
					Collection<?> targetDiscriminators = (Collection<?>) discriminator;
					for (IMultiVersionAxisMember member : currentMembers) {
						for (Object _discriminator : targetDiscriminators) {
							IMultiVersionAxisMember child = member.getChild(_discriminator);
							if(child == null) {
								continue;
							}
							if(!epochPredicate.test(child)) {
								continue;
							}
							if (isLastLoop) {
								result.add(child.getUnderlying());
							} else {
								membersTmp.add(child);
							}
						}
					}
				} else {
					for (IMultiVersionAxisMember member : currentMembers) {
						IMultiVersionAxisMember child = member.getChild(discriminator);
						if(child == null) {
							continue;
						}
						if(!epochPredicate.test(child)) {
							continue;
						}
						if (isLastLoop) {
							result.add(child.getUnderlying());
						} else {
							membersTmp.add(child);
						}
					}
				}

			}
			if (!isLastLoop) {
				currentMembers = membersTmp;
				if (currentMembers.isEmpty()) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a unique child of the specified {@code parent} with the specified
	 * {@code discriminator}.
	 *
	 * @param epochPredicate {@link Predicate} to test against the multiversion data
	 * @param parent of the member to search
	 * @param discriminator for the currentMember to search
	 *
	 * @return the child of {@code parent} or null if it does not exists.
	 */
	public IAxisMember getChild(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent, Object discriminator) {
		// A parent with a negative depth stands for the root, so the lookup starts from
		// rootAxisMember.
		if (parent.getDepth() < 0) {
			return asUnversionedMember(_retrieveChild(epochPredicate, null, discriminator));
		}
		IMultiVersionAxisMember child = _retrieveChild(epochPredicate, parent, discriminator);
		return asUnversionedMember(child);
	}

	/**
	 * Returns a unique child of the specified {@code parent} with the specified
	 * {@code name}.
	 *
	 * @param epochPredicate {@link Predicate} to test against the multiversion data
	 * @param parent of the member to search
	 * @param name for the current member to search
	 *
	 * @return the child of {@code parent} or null if it does not exists.
	 */
	protected IMultiVersionAxisMember getChild(
			Predicate<IMultiVersionAxisMember> epochPredicate, 
			IMultiVersionAxisMember parent,
			String name) {
		// Null is rejected here, unlike in retrieveMembers, where a null name means every child.
		if(null == name) {
			throw new IllegalArgumentException("Member name should not be null");
		}
		final int parentDepth = parent.getUnderlying().getDepth();
		// Members on the deepest level have no children, so no lookup is attempted.
		if(parentDepth == this.levelInfos.size() - 1) {
			return null;
		}
		// The children of a member at depth d are converted with the converter of level d + 1. The
		// root, at depth -1, therefore uses index 0.
		final Function<String, Object> converter = this.nameToDiscriminators[parentDepth + 1];
		final Object childDiscriminator = converter.apply(name);
		final IMultiVersionAxisMember child;
		// The name could not be converted into a typed discriminator.
		if(childDiscriminator == null) {
			// Search by its raw name instead
			child = parent.getChildren()
					.stream()
					.filter(mvChild -> mvChild.getUnderlying().getName().equals(name))
					.findFirst()
					.orElse(null);
		} else {
			child = parent.getChild(childDiscriminator);
		}
		if (child != null) {
			return epochPredicate.test(child) ? child : null;
		}

		return null;
	}

	/**
	 * Retrieves a child member of the corresponding member with the specified {@code discriminator}.
	 * @param epochPredicate {@link Predicate} to test against the multiversion data
	 * @param parent the parent to use, or null for the base member.
	 * @param discriminator it's the discriminator which allows to identify the child
	 * @return member or null if not found
	 */
	protected IMultiVersionAxisMember _retrieveChild(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent, Object discriminator) {
		// Each call re-resolves the whole ancestor chain from the root by discriminator, testing
		// the predicate at every step. An ancestor that is not alive makes the result null. The
		// cost grows with depth.
		if (null == parent) {
			// First-level members have a null parent (see MultiVersionAxisMemberFactory.create),
			// which ends the recursion here.
			IMultiVersionAxisMember child = rootAxisMember.getChild(discriminator);
			return null != child && epochPredicate.test(child) ? child : null;
		} else {
			final IMultiVersionAxisMember mv = _retrieveChild(
					epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (null != mv) {
				final IMultiVersionAxisMember child = mv.getChild(discriminator);
				if (null != child && epochPredicate.test(child)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves a child member of the corresponding member with the specified {@code name}.
	 * @param epochPredicate {@link Predicate} to test against the multiversion data
	 * @param parent the parent to use
	 * @param name it's the name which allows to identify the child
	 * @return member or null if not found
	 */
	public IAxisMember retrieveChild(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent, String name) {
		final int parentDepth = parent.getDepth();
		if(parentDepth == this.levelInfos.size() - 1) {
			return null;
		}
		// A negative depth means the root. Otherwise the multi-version parent is resolved through
		// its ancestors.
		IMultiVersionAxisMember mvParent = parentDepth < 0
				? rootAxisMember
						: _retrieveChild(
								epochPredicate, 
								parent.getParent(), 
								parent.getDiscriminator());
		if(mvParent != null) {
			IMultiVersionAxisMember mvChild = getChild(
					epochPredicate, 
					mvParent, 
					name);
			if(mvChild != null) {
				return mvChild.getUnderlying();
			}
		}
		return null;
	}

	/**
	 * Returns the children of the given {@code parent} member, or an empty list if it does
	 * not exist, or if it has no children.
	 * @param parent the parent member to use.
	 * @return the children of {@code parent}.
	 */
	public List<? extends IAxisMember> getChildren(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent) {
		final int parentDepth = parent.getDepth();
		if(parentDepth < 0) {
			return retrieveMembers(epochPredicate, 0);
		} else if(parentDepth == this.levels.size() - 1) {
			return Collections.emptyList();
		} else {
			IMultiVersionAxisMember p = _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (null == p) {
				return Collections.emptyList();
			}
			Iterator<? extends IAxisMember> it = getChildrenIterator(p, epochPredicate);
			List<IAxisMember> result = new ArrayList<>();
			while (it.hasNext()) {
				result.add(it.next());
			}
			return result;
		}
	}

	/**
	 * Returns the children of the given {@code parent} member, or an empty iterator if it does
	 * not exist, or if it has no children.
	 * @param parent the parent member to use.
	 * @return the children of {@code parent}.
	 */
	public Iterator<? extends IAxisMember> getChildrenIterator(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent) {
		final int parentDepth = parent.getDepth();
		if(parentDepth < 0) {
			return getChildrenIterator(this.rootAxisMember, epochPredicate);
		} else if(parentDepth == this.levels.size() - 1) {
			return Collections.emptyIterator();
		} else {
			IMultiVersionAxisMember p = _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (null == p) {
				return Collections.emptyIterator();
			}
			return getChildrenIterator(p, epochPredicate);
		}
	}

	/**
	 *
	 * Estimates the total number of {@link IMember} at this level for this epoch. This estimation might not be exact, for
	 * any of the following reasons:
	 * <ul>
	 *     <li>There is at least one filter at a level below</li>
	 *     <li>calculated members are wrongly counted</li>
	 * </ul>
	 *
	 * @param epochPredicate {@link Predicate} to test against the multiversion data.
	 * @param levelOrdinal of the level to count members in
	 *
	 * @return an estimation of the total number of {@link IMember} at this level for this epoch.
	 */
	public int estimateLevelCardinality(Predicate<IMultiVersionAxisMember> epochPredicate, int levelOrdinal) {
		// Level 0 is counted exactly by iterating the root's alive children. Deeper levels sum
		// estimateChildren over the alive parents one level up.
		if (0 == levelOrdinal) { // optimization for first level
			Iterator<? extends IAxisMember> it = getChildrenIterator(rootAxisMember, epochPredicate);
			int count = 0;
			while(it.hasNext()) {
				it.next();
				++count;
			}
			return count;
		} else {
			List<? extends IAxisMember> members = retrieveMembers(epochPredicate, levelOrdinal - 1);
			int count = 0;
			for (IAxisMember member : members) {
				count += estimateChildren(epochPredicate, member);
			}
			return count;
		}
	}

	/**
	 *
	 * Estimates the number of children of a given {@link IAxisMember} parent. This estimation might not be exact, for
	 * any of the following reasons:
	 * <ul>
	 *     <li>There is at least one filter at a level below</li>
	 *     <li>calculated members are wrongly counted</li>
	 * </ul>
	 *
	 * @param parent of the members to count
	 *
	 * @return the number of children of a parent {@link IAxisMember}
	 */
	public int estimateChildren(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent) {
		// The predicate only locates the parent; the returned count is not filtered by it.
		if (parent.getDepth() < 0) {
			return this.rootAxisMember.getChildrenCount();
		}
		else {
			IMultiVersionAxisMember p = _retrieveChild(epochPredicate, parent.getParent(), parent.getDiscriminator());
			if (null == p ) {
				return 0;
			}
			return p.getChildrenCount();
		}
	}

	/**
	 * Returns true if this hierarchy has no alive member on its first level, false otherwise
	 *
	 * @return true if this hierarchy has no alive member on its first level, false otherwise
	 */
	public boolean isEmpty() {
		// alivePredicate tests existence at Long.MAX_VALUE, the same value as NO_END.
		Iterator<? extends IAxisMember> it = getChildrenIterator(rootAxisMember, alivePredicate);
		return !it.hasNext();
	}

	/**
	 *
	 * Merge the provided delta into this hierarchy for the given epoch.
	 *
	 * @param epoch of the delta
	 * @param delta of the axis hierarchy
	 * @param memberFactory for the delta members creation
	 * @param toRemove  if true, nodes will be removed upon iteration of the delta
	 * @param addedMembers
	 * @param removedMembers
	 */
	public void merge(
			IEpoch epoch,
			IAxisHierarchyCollector delta,
			MultiVersionAxisMemberFactory memberFactory,
			boolean toRemove,
			List<IMember> addedMembers,
			List<IMember> removedMembers) throws MergeException {
		// The delta must be an AxisHierarchy, or the cast fails. Merging starts at the two roots.
		final AxisHierarchy _hierarchyToMerge = (AxisHierarchy) delta;
		final ADeltaMerger merger = createMerger(epoch, memberFactory, toRemove, addedMembers, removedMembers);
		merger.merge(this.rootAxisMember, _hierarchyToMerge.rootMember);
	}


	/**
	 *
	 * Updates the ranges of the levels having mdx leaf members.
	 * Must be called after the end of the merging process.
	 *
	 * @param epoch of the state
	 */
	public void afterMerge(IEpoch epoch) {
		// Must run once the merge of an epoch is done, since it reads the per-level counts that
		// the mergers left. Each level's ranges are replaced through compareAndSet and retried if
		// another thread swapped the array in between. For example, with no ranges and a count
		// above zero at epoch 7, the result is [7, MAX]. With [3, MAX] and a count of zero at
		// epoch 9, it becomes [3, 8]. With [3, 8] and a count above zero at epoch 12, [12, MAX] is
		// appended.
		for(int i=0;i<mdxLeafMemberCount.length;++i) {
			Range[] newRanges = null;
			for(;;) {
				Range[] ranges = hasMdxLeafMember.get(i);
				newRanges = null;
				if(ranges.length == 0) {
					if(mdxLeafMemberCount[i] > 0) {
						newRanges = new Range[]{new Range(epoch.getId(),Long.MAX_VALUE)};
					}
				} else {
					Range r = ranges[ranges.length-1];
					if(r.to==Long.MAX_VALUE) {
						if(mdxLeafMemberCount[i] == 0) {
							newRanges = Arrays.copyOf(ranges, ranges.length);
							newRanges[ranges.length-1] = new Range(r.from, epoch.getId()-1);
						}
					} else {
						if(mdxLeafMemberCount[i] > 0) {
							newRanges = Arrays.copyOf(ranges, ranges.length+1);
							newRanges[newRanges.length-1] = new Range(epoch.getId(),Long.MAX_VALUE);
						}
					}
				}
				if(null == newRanges) {
					// no change to apply
					break;
				}
				if(this.hasMdxLeafMember.compareAndSet(i, ranges, newRanges)) {
					// change applied successfully
					break;
				}
			}
		}
	}

	/**
	 * Whether the given {@link ITransactionalAxisMember} is a leaf or not.
	 * @param transactionalMember
	 * @param member
	 * @param epoch
	 *
	 * @return whether the given {@link ITransactionalAxisMember} is a leaf or not
	 */
	protected boolean isLeaf(ITransactionalAxisMember transactionalMember, MultiVersionAxisMember member, long epoch) {
		// Only depth decides here: a member is a leaf when it is on the deepest level. The
		// transactional member and the epoch are not used.
		return member.getDepth() == getLevels().size() - 1;
	}

	/*
	 * ====================================== 
	 * Merger factories
	 * ======================================
	 */
	protected ADeltaMerger createMerger(
			IEpoch epoch,
			MultiVersionAxisMemberFactory memberFactory,
			boolean toRemove,
			List<IMember> addedMembers,
			List<IMember> removedMembers) {
		if (toRemove) {
			return new DeltaRemover(epoch, addedMembers, removedMembers);
		} else {
			return new DeltaAdder(epoch, memberFactory, addedMembers, removedMembers);
		}
	}
	
	/*
	 * ======================================
	 *  Merger abstractions.
	 * ======================================
	 */
	protected abstract static class ATreeMerger<M extends IMultiVersionAxisMember> {
		protected final IEpoch epoch;

		public ATreeMerger(IEpoch epoch) {
			super();
			this.epoch = epoch;
		}

		public boolean merge(M targetMember, ITransactionalAxisMember toMergeMember) throws MergeException {
			boolean result = false;
			// Uses |= rather than || so that every child is merged even after one has already
			// reported a change.
			for(ITransactionalAxisMember toMergeChild : toMergeMember.getChildren().values()) {
				result |= mergeChild(targetMember, toMergeMember, toMergeChild);
			}
			return result;
		}

		protected boolean mergeChild(
				M targetMember,
				ITransactionalAxisMember toMergeMember,
				ITransactionalAxisMember toMergeChild)
						throws MergeException {
			// Order matters: locate or create the target child, ask beforeMergingChild, recurse,
			// then afterMergingChild. Because of the recursion, afterMergingChild sees
			// targetChild.contributorsCount already updated by the target child's own children.
			M selectChild = getTargetChild(targetMember, toMergeChild);
			if(selectChild == null) {
				selectChild = onUnexistingChild(targetMember, toMergeMember, toMergeChild);
			}
			if(beforeMergingChild(targetMember, toMergeMember, selectChild, toMergeChild)) {
				boolean tmp = merge(selectChild, toMergeChild);
				return afterMergingChild(targetMember, toMergeMember, selectChild, toMergeChild, tmp);
			}
			return false; // nothing happened
		}
		/**
		 * @param targetMember
		 * @param toMergeChild
		 * @return the target child, which could be instantiated on this method.
		 */
		protected abstract M getTargetChild(M targetMember, ITransactionalAxisMember toMergeChild);
		/**
		 * @param targetMember
		 * @param toMergeMember
		 * @param targetChild
		 * @param toMergeChild
		 * @return <code>true</code> if child merge should occur, <code>false</code> elsewhere
		 */
		protected abstract boolean beforeMergingChild(
				M targetMember,
				ITransactionalAxisMember toMergeMember,
				M targetChild,
				ITransactionalAxisMember toMergeChild) throws MergeException;
		/**
		 * @param targetMember
		 * @param toMergeMember
		 * @param targetChild
		 * @param toMergeChild
		 * @param descendantChanged true if there was a modification on one of the target descendants. It might be because of removed/added members.
		 * @return return <code>true</code> if one of the targetChild descendants was changed.
		 */
		protected abstract boolean afterMergingChild(
				M targetMember,
				ITransactionalAxisMember toMergeMember,
				M targetChild,
				ITransactionalAxisMember toMergeChild,
				boolean descendantChanged) throws MergeException;
		/**
		 * @param targetMember
		 * @param toMergeMember
		 * @param toMergeChild
		 * @return the target child to merge into, when none was found.
		 */
		protected abstract M onUnexistingChild(
				M targetMember,
				ITransactionalAxisMember toMergeMember,
				ITransactionalAxisMember toMergeChild) throws MergeException;

	}

	protected abstract static class ADeltaMerger extends ATreeMerger<MultiVersionAxisMember> {
		protected final List<IMember> removedMembers;
		protected final List<IMember> addedMembers;

		public ADeltaMerger(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch);
			this.addedMembers = addedMembers;
			this.removedMembers = removedMembers;
		}

	}
	/**
	 * Merger adding the members of a delta to this hierarchy.
	 */
	protected class DeltaAdder extends ADeltaMerger {
		protected final MultiVersionAxisMemberFactory memberFactory;

		public DeltaAdder(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory,
				List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
			this.memberFactory = memberFactory;
		}

		@Override
		protected boolean afterMergingChild(
				MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild,
				boolean descendantChanged) {
			// We need to delegate as much contributors as what it had found.
			// If there was no changes, everything is ok.
			targetMember.contributorsCount += toMergeChild.getContributorsCount();
			if (isLeaf(toMergeChild, targetChild, epoch.getId())) {
				// Read before the increment: a leaf at zero contributors is being added at this
				// epoch.
				boolean justAdded = targetChild.contributorsCount == 0L;
				targetChild.contributorsCount += toMergeChild.getContributorsCount();
				if (justAdded) {
					// Only add a new member when adding something.
					mdxLeafMemberCount[targetChild.getUnderlying().getDepth()]++;
					if(addedMembers != null) {
						// likely to happen
						addedMembers.add(targetChild.getUnderlying());
					}
					// A leaf going from zero contributors must have had its latest range opened at
					// this very epoch.
					assert epoch.getId() == targetChild.getLatestRange().from :
						"Target child should have just been created. "+
								epoch+
								" "+
								targetChild;
					return true;
				}
			}
			return descendantChanged;
		}

		@Override
		protected MultiVersionAxisMember getTargetChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeChild) {
			final MultiVersionAxisMember child = (MultiVersionAxisMember) targetMember.getChild(toMergeChild.getDiscriminator());
			if(null == child) {
				return null;
			}
			// CREATED falls through to ALREADY_EXISTS, so a revived child is updated for mdx
			// leaves and then returned like an existing one. An obsolete child is reported as
			// missing, so onUnexistingChild builds a new member for it.
			switch (child.tryEnsureExist(epoch.getId())) {
			case CREATED:
				onChildRevival(targetMember, child);
			case ALREADY_EXISTS:
				break;
			case IS_OBSOLETE:
				return null;
			default:
				throw new UnsupportedOperationException();
			}
			return child;
		}

		@Override
		protected boolean beforeMergingChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild, ITransactionalAxisMember toMergeChild)
						throws MergeException {
			return true;
		}

		@Override
		protected MultiVersionAxisMember onUnexistingChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, ITransactionalAxisMember tMChild)
						throws MergeException {
			Object discriminator = tMChild.getDiscriminator();
			// The new member sits one level below its parent. A parent at depth -1 (the root)
			// therefore gives depth 0.
			MultiVersionAxisMember child = memberFactory.create(
					discriminator,
					tMChild.getName(),
					epoch.getId(),
					targetMember.getUnderlying().getDepth() + 1,
					targetMember);
			// The child is attached before onChildRevival adjusts the parent's counters.
			targetMember.addChild(child);
			onChildRevival(targetMember, child);
			return child;
		}

		protected void onChildRevival(MultiVersionAxisMember targetMember, MultiVersionAxisMember child) {
			int depth = targetMember.getUnderlying().getDepth();
			// Runs before latestChildrenCount is increased, so zero here means this is the first
			// live child. The root, at depth -1, has no mdx counter and is skipped.
			if(depth >= 0 && targetMember.latestChildrenCount == 0) {
				// Latest children count is only increased when a child is created or revived.
				if(targetMember.contributorsCount > 0L) {
					// The target member had contributions and no child: it is no longer an mdx leaf.
					mdxLeafMemberCount[depth]--;
				} else if(child.getUnderlying().getDiscriminator().equals("_DATAMEMBER_")){
					// The first child is the data member: the target member becomes an mdx leaf.
					mdxLeafMemberCount[depth]++;
				}
			}
			// The data member never counts as a latest child. A member whose only child is the
			// data member therefore keeps latestChildrenCount at zero.
			if(!"_DATAMEMBER_".equals(child.getUnderlying().getDiscriminator())) {
				targetMember.latestChildrenCount++;
			}
		}
	}

	protected class DeltaRemover extends ADeltaMerger {

		public DeltaRemover(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
		}

		protected static final int CHECK_LIMIT_COMPARATOR = 1000;

		@Override
		protected MultiVersionAxisMember getTargetChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeChild) {
			return (MultiVersionAxisMember) targetMember.getChild(toMergeChild.getDiscriminator());
		}

		@Override
		protected MultiVersionAxisMember onUnexistingChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, ITransactionalAxisMember toMergeChild) throws MergeException {
			// This method never returns a member: every path ends in a MergeException. The
			// children are listed first so the log shows what was there.
			Collection<? extends IMultiVersionAxisMember> children = targetMember.getChildren();
			StringBuilder sb = new StringBuilder();
			for(IMultiVersionAxisMember child : children) {
				sb.append(child.getUnderlying().getDiscriminator()).append("\n");
			}
			int l = sb.length();
			if (l > 0) {
				// An empty children list leaves the builder at length 0 and skips the trim.
				sb.setLength(l - 1); // remove the last new line character
			}
			// only check until a certain size
			if (children.size() <= CHECK_LIMIT_COMPARATOR) {
				for (IMultiVersionAxisMember child : children) {
					if (child.getUnderlying().getDiscriminator().equals(toMergeChild.getDiscriminator())) {
						// it could have been found but predicate failed because of not transitive comparators
						logger.warning(toMergeChild.getDiscriminator() + " cannot been found. "
								+ "The comparator (" + toMergeChild.getLevelInfo().getComparator().toString() + ") on the "
								+ targetMember.getUnderlying().getHierarchyInfo().getName() + " hierarchy is not transitive.\n"
										+ "The children of the targetMember (" + targetMember.getUnderlying().getDiscriminator() + ") at epoch "
										+ epoch.getId() + " is: " + sb);
						throw new MergeException(toMergeChild.getDiscriminator() + " cannot been found. "
								+ "The comparator (" + toMergeChild.getLevelInfo().getComparator().toString() + ") on the "
								+ targetMember.getUnderlying().getHierarchyInfo().getName() + " hierarchy is not transitive.");
					}
				}
			}
			logger.warning(toMergeChild.getDiscriminator() + " should have existed. "
					+ "It might be due to an invalid comparator (" + toMergeChild.getLevelInfo().getComparator().toString() + ") "
					+ "on the " + targetMember.getUnderlying().getHierarchyInfo().getName() + " hierarchy.\n"
							+ "The children of the targetMember (" + targetMember.getUnderlying().getDiscriminator() + ") at epoch "
							+ epoch.getId() + " is: " + sb);
			throw new MergeException(toMergeChild.getDiscriminator() + " should have existed. "
					+ "It might be due to an invalid comparator (" + toMergeChild.getLevelInfo().getComparator().toString() + ") "
					+ "on the " + targetMember.getUnderlying().getHierarchyInfo().getName() + " hierarchy.");
		}

		@Override
		protected boolean beforeMergingChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild, ITransactionalAxisMember toMergeChild)
						throws MergeException {
			// Removing from a member that is not alive at this epoch means the delta and the
			// hierarchy disagree. The children are logged and a MergeException is thrown.
			if(!targetChild.exists(epoch.getId())) {
				Range latestRange = targetChild.getLatestRange();
				logger.warning(toMergeChild.getDiscriminator() + " does not exist on the "
						+ targetMember.getUnderlying().getHierarchyInfo().getName() + " hierarchy at the epoch "
						+ epoch.getId() + ", the latest range is " + latestRange);
				StringBuilder sb = new StringBuilder();
				Collection<? extends IMultiVersionAxisMember> children = targetChild.getChildren();
				for(IMultiVersionAxisMember child : children) {
					sb.append(child.getUnderlying().getDiscriminator()).append("\n");
				}
				int l = sb.length();
				if (l > 0) {
					sb.setLength(l - 1); // remove the last new line character
				}
				logger.warning("The children of the targetMember is: " + sb);
				if (targetChild.getDepth() == 0) throw new MergeException(toMergeChild.getDiscriminator() + " should have existed on the first level of " 
						+ targetMember.getUnderlying().getHierarchyInfo().getName());
				else throw new MergeException(toMergeChild.getDiscriminator() + " should have existed and be a child of " + targetMember.getUnderlying() + " on the " 
						+ targetMember.getUnderlying().getHierarchyInfo().getName() + " hierarchy.");
			}
			// Compared before the subtraction below. Equal counts mean this delta takes away every
			// contributor of the child, so it is ended at this epoch. It is detached only when
			// setEndEpoch reports a change.
			if(toMergeChild.getContributorsCount() == targetChild.contributorsCount) {
				// Totally removed.
				if(targetChild.setEndEpoch(epoch.getId())) {
					targetMember.removeChild(targetChild);
				}
				if(isLeaf(toMergeChild, targetChild, epoch.getId())) {
					// removedMembers must not be null whenever a leaf is fully removed.
					removedMembers.add(targetChild.getUnderlying());
				}
			}
			// As in DeltaAdder, parents lose the delta's contributors at every level, while a
			// member's own count is lowered only at the deepest level.
			targetMember.contributorsCount -= toMergeChild.getContributorsCount();
			if (isLeaf(toMergeChild, targetChild, epoch.getId())) {
				targetChild.contributorsCount -= toMergeChild.getContributorsCount();
			}
			return true;
		}

		@Override
		protected boolean afterMergingChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild, ITransactionalAxisMember toMergeChild, boolean descendantChanged) {
			// Nothing below changed and the child keeps contributors, so the parent's mdx state is
			// left alone.
			if(!descendantChanged && 0L != targetChild.contributorsCount) {
				return false;
			}
			// A count of zero means the child was destroyed here. The data member is excluded,
			// matching how onChildRevival counts children.
			if(0L == targetChild.contributorsCount && !toMergeChild.getDiscriminator().equals("_DATAMEMBER_")) {
				targetMember.latestChildrenCount--; // a child was destroyed
			}
			int depth = targetMember.getUnderlying().getDepth();
			if(depth >= 0 && targetMember.latestChildrenCount == 0) {
				if(targetMember.contributorsCount > 0L) {
					// A member with contributions but no latest children becomes an mdx leaf.
					mdxLeafMemberCount[depth]++;
				} else if(toMergeChild.getDiscriminator().equals("_DATAMEMBER_")){
					// The data member was removed and no other child remains.
					mdxLeafMemberCount[depth]--;
				}
			}
			return true;
		}

	}
	
	public void discard(Range deallocatedVersions) {
		this.rootAxisMember.discard(deallocatedVersions);
		// Update the ranges where there are mdx leaf members.
		for(int i=0;i<mdxLeafMemberCount.length-1;++i) {
			// Retries until the trimmed array is installed. An identical reference returned by
			// RangeUtil.discard counts as no change. A null result is stored as an empty array
			// because afterMerge reads the array's length.
			for(;;) {
				Range[] array = this.hasMdxLeafMember.get(i);
				Range[] newArray = RangeUtil.discard(array, deallocatedVersions);
				if(array != newArray) {
					if(null == newArray) {
						newArray = new Range[0];
					}
					if(!this.hasMdxLeafMember.compareAndSet(i, array, newArray)) {
						continue;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Returns a static representation of this hierarchy, reflecting the current state.
	 * 
	 * @return an axis hierarchy built from this object.
	 */
	public AxisHierarchy asAxisHierarchy() {
		return new AxisHierarchy(getHierarchyInfo(),levelInfos);
	}

	/**
	 * Returns the axis member, or null if the provided parameter is null.
	 *
	 * @param v
	 * @return the underlying
	 */
	private IAxisMember asUnversionedMember(IMultiVersionAxisMember v) {
		if (null == v) {
			return null;
		}
		return v.getUnderlying();
	}

	/*
	 * ======================================
	 * 	Multi version factories
	 * ======================================
	 */

	public static class MultiVersionAxisMemberFactory {
		protected final MultiVersionAxisMember rootMember;
		protected final List<ILevelInfo> levelInfos;

		public MultiVersionAxisMemberFactory(MultiVersionAxisMember rootMember, List<ILevelInfo> levelInfos) {
			super();
			if(null == rootMember) {
				throw new NullPointerException("rootMember");
			}
			this.rootMember = rootMember;
			this.levelInfos = levelInfos;
		}

		public MultiVersionAxisMember create(
				Object discriminator,
				String name,
				long epoch,
				int depth, 
				MultiVersionAxisMember parent) {
			// depth must be a valid level ordinal, from 0 to levelInfos.size() - 1.
			ILevelInfo levelInfoToUse = levelInfos.get(depth);
			return new MultiVersionAxisMember(
					discriminator,name,
					epoch,
					levelInfoToUse,
					parent==rootMember ? null : parent,
							getChildrenComparator(depth),
							levelInfos.size()-1);
		}

		public List<ILevelInfo> getLevelInfos() {
			return levelInfos;
		}

		protected IComparator<Object> getChildrenComparator(int depth) {
			// Members on the deepest level have no children, so they get no children comparator.
			if (depth + 1 >= levelInfos.size())
				return null;
			return levelInfos.get(depth + 1).getComparator();
		}
	}

	/**
	 *
	 * @return a simple {@link String} representation of this object.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		b.append(", info=").append(getHierarchyInfo());
		b.append(')');
		return b.toString();
	}
	/*
	 * ====================
	 * 	Iterators. 
	 * ====================
	 */
	/**
	 * Returns an iterator over the children of the given {@link IMultiVersionAxisMember}.
	 *
	 * @param v
	 * @param epochPredicate
	 * @return the children iterator.
	 */
	protected static Iterator<? extends IAxisMember> getChildrenIterator(
			final IMultiVersionAxisMember v,
			final Predicate<IMultiVersionAxisMember> epochPredicate) {
		return iterator(v.getChildren(), epochPredicate);
	}

	/**
	 * Returns an iterator over the given collection of {@link IMultiVersionAxisMember}.
	 *
	 * @param members
	 * @param epochPredicate
	 * @return the iterator.
	 */
	protected static Iterator<? extends IAxisMember> iterator(
			final Collection<? extends IMultiVersionAxisMember> members,
			final Predicate<IMultiVersionAxisMember> epochPredicate) {
		Iterator<? extends IMultiVersionAxisMember> it = members.iterator();
		return new AEpochFilterIterator<IAxisMember>(epochPredicate, it) {

			@Override
			protected IAxisMember getResult() {
				return next.getUnderlying();
			}
		};
	}

	public static abstract class AEpochFilterIterator<M>
	implements Iterator<M> {

		protected final Predicate<IMultiVersionAxisMember> epochPredicate;
		protected final Iterator<? extends IMultiVersionAxisMember> it;
		protected IMultiVersionAxisMember next;

		/**
		 *
		 * Builds a new {@link AEpochFilterIterator}.
		 *
		 * @param epochPredicate the predicate the iterated members must satisfy
		 * @param it the underlying iterator
		 */
		public AEpochFilterIterator(
				final Predicate<IMultiVersionAxisMember> epochPredicate,
				final Iterator<? extends IMultiVersionAxisMember> it) {
			super();
			this.epochPredicate = epochPredicate;
			this.it = it;
			// Advances eagerly, so the predicate is already evaluated during construction and
			// hasNext only checks for null.
			advance();
		}

		/**
		 *
		 * @return whether there is a next element.
		 */
		@Override
		public boolean hasNext() {
			return null != this.next;
		}

		/**
		 *
		 * @return the next element
		 */
		@Override
		public M next() {
			if (null == this.next) {
				throw new NoSuchElementException();
			}
			// The result is built before advancing, because getResult reads this.next.
			M r = getResult();
			advance();
			return r;
		}

		protected boolean advance() {
			while (this.it.hasNext()) {
				final IMultiVersionAxisMember mv = this.it.next();
				if (this.epochPredicate.test(mv)) {
					this.next = mv;
					return true;
				}
			}
			this.next = null;
			return false;
		}

		protected abstract M getResult();

		/**
		 *
		 * Throws an {@link UnsupportedOperationException}.
		 *
		 * @throws UnsupportedOperationException
		 */
		@Override
		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Not supported");
		}
	}

	/**
	 * Root member used to hold the constraint that its children must respect.
	 */
	protected static class MultiVersionRootAxisMember extends MultiVersionAxisMember {

		public MultiVersionRootAxisMember(IHierarchyInfo hInfo, IComparator<Object>comparator,
				int deepestLevelOrdinal) {
			// The root starts at epoch 0. Its level info only answers the ordinal (-1) and the
			// hierarchy info; every other getter throws.
			super("root", "root", 0L, new ILevelInfo() {

				private static final long serialVersionUID = 1L;

				@Override
				public String getName() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Properties getProperties() {
					throw new UnsupportedOperationException();
				}

				@Override
				public int getOrdinal() {
					return -1;
				}

				@Override
				public IComparator<Object> getComparator() {
					throw new UnsupportedOperationException();
				}
				@Override
				public ClassificationType getClassificationType() {
					throw new UnsupportedOperationException();
				}

				@Override
				public LevelType getLevelType() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Map<String, IProperty> getMemberProperties() {
					throw new UnsupportedOperationException();
				}

				@Override
				public IHierarchyInfo getHierarchyInfo() {
					return hInfo;
				}

				public Object getUnknownMemberDiscriminator() {
					throw new UnsupportedOperationException();
				}

				@Override
				public IField getField() {
					throw new UnsupportedOperationException();
				}
			}, null, comparator,deepestLevelOrdinal);
		}

		/**
		 * The root exists at every epoch and can never be ended.
		 */
		@Override
		public boolean exists(long epoch) {
			return true;
		}

		@Override
		public boolean setEndEpoch(long epoch) {
			throw new IllegalStateException(toString() + " " + epoch);
		}

	}

	protected static class EpochPredicate implements Predicate<IMultiVersionAxisMember> {

		protected final long epoch;

		public EpochPredicate(long epoch) {
			super();
			this.epoch = epoch;
		}

		@Override
		public boolean test(IMultiVersionAxisMember objectToTest) {
			return objectToTest.exists(epoch);
		}

	}

	/**
	 * Prints the tree with each member's contributors count and ranges to standard output. Deeper
	 * levels are indented.
	 */
	public static void print(AxisHierarchyBase base) {
		IndentedStringBuilder b = new IndentedStringBuilder();
		boolean notFirst = false;
		for(MultiVersionAxisMember child : base.rootAxisMember.children.values()) {
			if(notFirst) {
				b.newLine();
			} else {
				notFirst = true;
			}
			recursiveAppend(base, child, new NodeAppender(), b);
		}
		System.out.println(b.toString());
	}

	public static class NodeAppender {
		public void append(StringBuilder b, MultiVersionAxisMember m) {
			b.append(m.getUnderlying().getName());
			b.append(" count=").append(m.contributorsCount);
			b.append(", ").append(Arrays.deepToString(m.ranges));
		}
	}

	private static void recursiveAppend(AxisHierarchyBase base, MultiVersionAxisMember m, NodeAppender p, IndentedStringBuilder b) {
		p.append(b.getUnderlying(), m);
		// Recursion stops at the deepest level.
		if(m.getDepth() + 1 < base.getLevelInfo().size()) {
			b.increaseDepth();
			for(MultiVersionAxisMember child : m.children.values()) {
				b.newLine();
				recursiveAppend(base, child, p, b);
			}
			b.decreaseDepth();
		}
	}

}
