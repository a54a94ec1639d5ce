package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.ASubCubeHierarchy;
import com.syvirel.biz.pivot.context.subcube.impl.ASubCubeLevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SubCube hierarchy implementation for measure members.
 *
 *
 */
public class SubCubeMeasureHierarchy extends ASubCubeHierarchy<IMeasureHierarchy> implements IMeasureHierarchy {

	private static final long serialVersionUID = 3346780548861064878L;

	/** Plugin type used to retrieve SubCube measure-related plugins */
	public static final String	PLUGIN_TYPE		= "SubCube-Measures";

	/**
	 * Public constructor
	 *
	 * @param context context in which this hierarchy is evaluated
	 * @param measureHierarchy the underlying {@link IMeasureHierarchy} to decorate
	 */
	public SubCubeMeasureHierarchy(IContext context, IMeasureHierarchy measureHierarchy) {
		super(context, measureHierarchy);
	}

	/**
	 * Each underlying level is wrapped anew on every call, and nothing is cached. Members read
	 * through these levels go through the same sub-cube filter as this hierarchy.
	 */
	protected List<? extends IMeasureLevel> createFilteredLevels() {
		List<IMeasureLevel> filteredLevels = new ArrayList<>();
		for(IMeasureLevel level : element.getLevels()) {
			filteredLevels.add(new SubCubeMeasureLevel(level));
		}
		return filteredLevels;
	}

	@Override
	public List<? extends IMeasureLevel> getLevels() {
		return Collections.unmodifiableList(createFilteredLevels());
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return filterMeasureMembers(this.element.retrieveMembers());
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(int depth) {
		return filterMeasureMembers(this.element.retrieveMembers(depth));
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(String[] stringPath) {
		return filterMeasureMembers(this.element.retrieveMembers(stringPath));
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(Object[] objectPath) {
		return filterMeasureMembers(this.element.retrieveMembers(objectPath));
	}

	/**
	 * Filter the given {@link List} of {@link IMeasureMember} according to the {@link ISubCubeProperties}
	 * set in the {@link IContext}
	 *
	 * @param members a collection of {@link IMeasureMember}
	 * @return the filtered collection of {@link IMeasureMember}
	 */
	protected List<? extends IMeasureMember> filterMeasureMembers(List<? extends IMeasureMember> members) {
		// If sub cube properties are present into the context
		ISubCubeProperties subCubeProperties = (ISubCubeProperties) context.get(ISubCubeProperties.class);
		// Filtering applies only when the context holds sub-cube properties that restrict this
		// hierarchy, looked up by its dimension name and hierarchy name. A result of -1 means not
		// restricted.
		if(subCubeProperties != null && subCubeProperties.isHierarchyRestricted(element.getHierarchyInfo().getDimensionInfo().getName(), element.getName()) != -1) {
			// Once restricted, the result starts empty. If access is not granted, no measure
			// passes at all, so the caller gets an empty list.
			List<IMeasureMember> filteredMembers = new ArrayList<>();
			// If access is granted
			if(subCubeProperties.isAccessGranted()) {
				// For each member
				for(IMeasureMember member : members) {
					// If it is granted, then it is added
					if(subCubeProperties.isMeasureGranted(member.getName())) {
						filteredMembers.add(member);
					}
				}
			}
			return filteredMembers;
		} else {
			// When not restricted, the underlying list is returned as is, not copied.
			return members;
		}
	}

	/**
	 * This class represents a SubCube filtered measure level
	 *
	 *
	 */
	public class SubCubeMeasureLevel extends ASubCubeLevel<IMeasureLevel> implements IMeasureLevel {

		private static final long serialVersionUID = -6928390127821432989L;

		/**
		 * Public constructor
		 *
		 * @param level the measure level to decorate
		 */
		public SubCubeMeasureLevel(IMeasureLevel level) {
			super(level);
		}

		@Override
		public List<? extends IMeasureMember> getMembers() {
			// This uses the enclosing hierarchy's filter and context, so level members follow the
			// same sub-cube rules as retrieveMembers.
			return filterMeasureMembers(element.getMembers());
		}

		@Override
		public String getType() {
			return PLUGIN_TYPE;
		}

		/**
		 * The override is final and always throws, so this decorator level can never be cloned.
		 * cloneWithMembers on the hierarchy refuses in the same way.
		 */
		@Override
		public final IMeasureLevel clone() {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public IMeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return true, if the {@link IMeasureHierarchy} is empty; false otherwise.
	 */
	@Override
	public boolean isEmpty() {
		return MeasureHierarchy.isEmpty(this);
	}

}
