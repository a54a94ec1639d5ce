package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.logging.MessagesCore;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyCollector;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.AHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Default implementation for {@link IMeasureHierarchy}s.
 * 
 * Extends {@link AHierarchy}.
 *
 */
@com.syvirel.fwk.QuartetType(intf = IMeasureHierarchy.class, description = "Hierarchy of the measures")
public class MeasureHierarchy extends AHierarchy implements IMeasureHierarchy, IMeasureHierarchyCollector {

	private static final long serialVersionUID = -19901075977L;

	/** Global logger */	
	static final Logger LOGGER = MessagesCore.getLogger(MeasureHierarchy.class);
	
	/** the single level on top of which this hierarchy is built. */
	protected IMeasureLevel level;
	
	/**
	 * 
	 * Constructor.
	 * 
	 * @param info hierarchy information to use to build the measures hierarchy.
	 * @param members the measures in the hierarchy.
	 */
	public MeasureHierarchy(
			IHierarchyInfo info,
			Collection<? extends IMeasureMember>  members) {
		super(info);
		final List<IAggregatedMeasure<?, ?>> nonDefinedNativeMeasures = new LinkedList<>();
		// Both native measures created here share this one constant property.
		final ALevel.ConstantProperty property = new ALevel.ConstantProperty("NativeMeasureMember", "NativeMeasureMember");
		
		// A result of null means the members already define the native measure with the right
		// aggregation. A wrong definition throws, which aborts construction.
		final AggregatedMeasure<?,?> contributorsCount = enforceNativeMeasure(members, new ContributorsCountMeasure(property));
		final AggregatedMeasure<?,?> updateTimestamp = enforceNativeMeasure(members, new UpdateTimestampMeasure(property));
		
		if(contributorsCount != null) {
			nonDefinedNativeMeasures.add(contributorsCount);
		}
		if(updateTimestamp != null) {
			nonDefinedNativeMeasures.add(updateTimestamp);
		}
		
		List<IMeasureMember> allMembers = new ArrayList<>();
		
		// The given members keep their order. Native measures that are missing are appended after
		// them, contributors count first.
		for (IMeasureMember member : members) {
			allMembers.add(member);
		}
		
		for (IAggregatedMeasure<?, ?> undefNativeMeasure : nonDefinedNativeMeasures) {
			allMembers.add(undefNativeMeasure);
		}
		
		initializeLevel(allMembers);
	}
	

	/**
	 * Constructor of the level.
	 * 
	 * @param members the measures of the hierarchy.
	 */
	protected void initializeLevel(final List<? extends IMeasureMember> members) {
		// Creating MeasuresLevel
		final ALevel.ConstantProperty levelProperty = new ALevel.ConstantProperty("MeasuresLevel", "MeasuresLevel");
		// Every call builds a new level through the Registry and replaces the previous one.
		// mergeMembers relies on this to publish its merged list.
		final ILevelInfo levelInfo = new LevelInfo(
				levelProperty.getName(),
				null,
				0,
				new Field(levelProperty),
				null,
				ILevelInfo.ClassificationType.STANDARD,
				ILevelInfo.LevelType.REGULAR,
				null,
				getHierarchyInfo());
		this.level = (IMeasureLevel) Registry.create(IMeasureLevel.class, levelInfo, members);
	}
	
	/**
	 * If a native measure is not defined properly it should be created.
	 * If it is already defined properly, it should not be created and the initial one should be kept.
	 * If it is defined improperly an exception should be thrown.
	 * 
	 * @param members the List in which to check the native measure.
	 * @param measure the native measure.
	 * @return the non-defined native measure that should be added.
	 */
	protected AggregatedMeasure<?,?> enforceNativeMeasure(
			final Collection<? extends IMeasureMember> members,
			final AggregatedMeasure<?,?> measure) {
		// The loop does not stop at the first match. Every member with the native name is checked,
		// so a wrong duplicate throws even after a correct one.
		boolean found = false;
		for(final IMeasureMember measureMember : members) {
			if(measureMember.getName().equals(measure.getName())) {
				// Check if it is an aggregated measure
				if (measureMember instanceof AggregatedMeasure) {
					final AggregatedMeasure<?,?> aggregatedMeasureMember = ((AggregatedMeasure<?,?>) measureMember);
					final IAggregation nativeAggregation = measure.getAggregation();
					// The native aggregation is compared with IAggregation.equals against a
					// freshly built native measure.
					if (aggregatedMeasureMember.getAggregation().equals(nativeAggregation)) {
						found = true;
					} else {
						throw new QuartetRuntimeException(measure.getName() + " is a native aggregated measure for ActivePivot, the aggregation should be '"
								+ nativeAggregation + "' instead of " + aggregatedMeasureMember.getAggregation());
					}
				} else {
					throw new QuartetRuntimeException(measure.getName() + " is a native aggregated measure for ActivePivot, you should define it as aggregated.");
				}
			}
		}
		
		return found ? null : measure;
	}
	
	/**
	 * 
	 * Merge the content of another {@link IMeasureHierarchy} into this measure hierarchy
	 * and updates the given delta dimension.
	 * 
	 * @param hierarchyToMerge Intermediate measure hierarchy to merge into the final one
	 * @param added All the members that have been added to the final hierarchy 
	 * @param removed Unused
	 * @throws MergeException If an error occurs during the merge
	 */
	public void merge(IHierarchy hierarchyToMerge, List<IMember> added, List<IMember> removed) throws MergeException {
		// A null hierarchy is ignored and the merge returns without change.
		if (hierarchyToMerge == null) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINER, "null is not the measures hierarchy");
			}
			return;
		}
		
		// Any hierarchy that is not a measure hierarchy is rejected before its members are read.
		if (!HierarchiesUtil.isMeasureHierarchy(hierarchyToMerge)) {
			throw new QuartetRuntimeException(hierarchyToMerge + " is not the measures hierarchy");
		}

		final List<IMeasureMember> membersToMerge = new ArrayList<>(((IMeasureHierarchy)hierarchyToMerge).retrieveMembers());
		// Merge the members into this measure hierarchy
		mergeMembers(membersToMerge, added);
		
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINER, "Added members " + this.level.getMembers());
		}
	}
	
	/**
	 * 
	 * Merge this measure hierarchy with an intermediate measure hierarchy (calculated by the leaf providers),
	 * but doesn't care about the delta.
	 * -----
	 * The method is used in the fork and join when merging sub cube results to create
	 * a partial leaf dimension, then a partial leaf provider, and finally partial results.
	 * 
	 * @param hierarchyToMerge Intermediate measure hierarchy to merge into the final one
	 * @throws MergeException If an error occurs during the merge
	 */
	@Override
	public void merge(final IHierarchy hierarchyToMerge) throws MergeException {
		merge(hierarchyToMerge, null, null);
	}

	/**
	 * 
	 * Merge a List to the members of this measure hierarchy.
	 * 
	 * @param membersToMerge a List of the additional measures.
	 * @param added the provided List of added measures.
	 */
	protected void mergeMembers(final List<? extends IMeasureMember> membersToMerge, final List<IMember> added) {
		// Existing members are kept unchanged. An incoming member whose name already exists is
		// skipped, not replaced, and only new members are reported in added.
		final List<? extends IMeasureMember> currentMembers = this.level.getMembers();
		final List<IMeasureMember> mergedMeasureMembers = new ArrayList<>(currentMembers);
		
		for (IMeasureMember memberToMerge : membersToMerge) {
			IMeasureMember currentMember = MeasuresUtil.getMemberNamed(currentMembers, memberToMerge.getName());
			
			if (null == currentMember) {
				mergedMeasureMembers.add(memberToMerge);
				// added is null when called through merge(IHierarchy), which ignores the delta.
				if (null != added) {
					added.add(memberToMerge);
				}
			}
		}
		
		initializeLevel(mergedMeasureMembers);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return retrieveMembers(0);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(int depth) {
		// For a depth of 1 or more this returns null, not an empty list. isEmpty treats null as
		// empty.
		if (depth > 0) {
			return null;
		}
		return this.level.getMembers();
	}
	
	@Override
	public List<? extends IMeasureMember> retrieveMembers(String[] stringPath) {
		// The cast selects the Object[] overload. Without it this call would resolve to itself and
		// recurse.
		return retrieveMembers((Object[]) stringPath);
	}

	@Override
	public List<? extends IMeasureLevel> getLevels() {
		return Collections.singletonList(this.level);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(final Object[] objectPath) {
		if (objectPath == null) {
			throw new IllegalArgumentException(
					"The path to the measure hierarchy's members cannot be null." + 
					" To retrieve all the measure members, use retrieveMembers() or retrieveMembers(0)");
		}
		// The hierarchy has a single level, so a path of length 0, 2 or more yields an empty list.
		if (objectPath.length != 1) {
			// Impossible to have several levels in this dimension
			return Collections.emptyList();
		}
		final List<? extends IMeasureMember> allMeasures = this.level.getMembers();
		final Object discriminator = objectPath[0];
		
		// A null discriminator selects all measures.
		if (discriminator == null) {
			return allMeasures;
		}
		
		// Names in a collection are resolved in iteration order. Unknown names are skipped, and a
		// name repeated in the collection returns its member again.
		if (discriminator instanceof Collection) {
			Collection<?> col = (Collection<?>) discriminator;
			List<IMeasureMember> membersToReturn = new ArrayList<>(col.size());
			for (Object disc : col) {
				final IMeasureMember measureMember = MeasuresUtil.getMemberNamed(allMeasures, disc);
				if (measureMember != null) {
					membersToReturn.add(measureMember);
				}
			}
			return membersToReturn;
		}
		
		// A single name returns at most one member, or an empty list if unknown.
		final IMeasureMember measureMember = MeasuresUtil.getMemberNamed(allMeasures, discriminator);
		if (measureMember == null) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(measureMember);
		}
	}
	
	@Override
	public Properties getProperties() {
		return this.hierarchyInfo.getProperties();
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
		// A null or empty list returns null. Any non-empty list is unsupported.
		if (members != null && !members.isEmpty()) {
			throw new UnsupportedOperationException();
		} else {
			return null;
		}
	}
	
	// INJECTION
	
	public Object[] extractMember(IRecordReader record) throws ContributionException {
		// This method should not be called since the measure hierarchy cannot be injected.
		return null;
	}


	/**
	 * Measures are not built from records, so the injection methods do nothing.
	 * supportsDictionarizedContributions also reports false.
	 */
	@Override
	public boolean extractMember(
			IRecordReader record,
			Object[] buffer) throws ContributionException {
		// This method should not be called since the measure hierarchy cannot be injected.
		return false;
	}


	@Override
	public void contributeMember(Object[] memberPath, long contributionCount) throws ContributionException {
		// This method should not be called since the measure hierarchy cannot be injected.
		return;
	}


	@Override
	public boolean extractDictionarizedMember(IRecordReader record, int[] buffer) throws ContributionException {
		// This method should not be called since the measure hierarchy cannot be injected.
		return false;
	}


	@Override
	public void contributeDictionarizedMember(
			int[] dictionarizedMemberPath,
			Object[] memberBuffer,
			long contributionCount) throws ContributionException {
		// This method should not be called since the measure hierarchy cannot be injected.
		return;
	}



	@Override
	public boolean supportsDictionarizedContributions() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return isEmpty(this);
	}
	
	/**
	 * 
	 * Check if a measure hierarchy is empty.
	 * 
	 * @param hierarchy The measure hierarchy to check
	 * @return True if the hierarchy is empty, false otherwise
	 */
	protected static boolean isEmpty(IMeasureHierarchy hierarchy) {
		// Only empty if it has no measures
		List<? extends IMember> measures = hierarchy.retrieveMembers();
		// A null member list also counts as empty.
		if (null != measures && !measures.isEmpty()) { 
			return false;
		}

		return true;
	}

	@Override
	public int getNumberOfContributedLevels() {
		// The measure hierarchy always has exactly one level.
		return 1;
	}

}
