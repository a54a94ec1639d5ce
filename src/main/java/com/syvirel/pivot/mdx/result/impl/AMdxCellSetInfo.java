package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IGenericMdxResultInfo;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Computes, once, the description of a cell set: its axes and their hierarchies, the member
 * properties of each hierarchy (the additional intrinsic properties first, then those the axis
 * asks for) and the cell properties, each converted to the property type of the subclass.
 *
 * @param <M> the type of the member properties
 * @param <C> the type of the cell properties
 */
public abstract class AMdxCellSetInfo<M, C> implements IGenericMdxResultInfo<M, C> {

	/** Intrinsic member properties every XMLA result carries. */
	public static final List<String> MANDATORY_MEMBER_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			"MEMBER_UNIQUE_NAME", "MEMBER_CAPTION", "LEVEL_UNIQUE_NAME", "LEVEL_NUMBER", "DISPLAY_INFO"));

	protected final String cubeName;

	/** The axes, the slicer last. */
	protected final List<IMdxCellSetAxis> axes;

	protected final int axesCount;

	protected final List<String> additionalIntrinsicMemberProperties;

	/** Member properties, by axis then hierarchy. */
	protected List<List<List<M>>> memberProperties;

	protected List<C> cellProperties;

	/**
	 * @param cellSet the cell set
	 * @param additionalIntrinsicMemberProperties names of intrinsic properties given for every
	 *        member
	 */
	public AMdxCellSetInfo(MdxCellSet cellSet, List<String> additionalIntrinsicMemberProperties) {
		this(cellSet.getCube(), cellSet.getAxes(), cellSet.getSlicerAxis(), cellSet.getCellProperties(),
				cellSet.getStatement(), additionalIntrinsicMemberProperties);
	}

	/**
	 * @param cubeName name of the cube
	 * @param axes the axes
	 * @param slicerAxis the slicer, null if none
	 * @param cellProperties the cell properties
	 * @param statement the resolved statement, for the properties each axis asks for
	 * @param additionalIntrinsicMemberProperties names of intrinsic properties given for every
	 *        member
	 */
	public AMdxCellSetInfo(String cubeName, List<IMdxCellSetAxis> axes, IMdxCellSetAxis slicerAxis,
			IMdxCellProperty[] cellProperties, ISelectStatement statement, List<String> additionalIntrinsicMemberProperties) {
		this.cubeName = cubeName;
		this.axesCount = axes == null ? 0 : axes.size();
		// Same layout as the axes iterator: the slicer, when given, has the index axesCount.
		this.axes = new ArrayList<>(axesCount + 1);
		if (axes != null) {
			this.axes.addAll(axes);
		}
		if (slicerAxis != null) {
			this.axes.add(slicerAxis);
		}
		// Copied and read-only, so later changes to the caller's list have no effect.
		this.additionalIntrinsicMemberProperties = Collections.unmodifiableList(new ArrayList<>(additionalIntrinsicMemberProperties));
		// This runs in the constructor and calls the abstract convert methods. Fields a subclass
		// sets in its own declarations or constructor are not yet set when these calls run.
		this.memberProperties = computeMemberProperties(statement);
		this.cellProperties = new ArrayList<>();
		if (cellProperties != null) {
			for (IMdxCellProperty p : cellProperties) {
				this.cellProperties.add(convertCellProperty(p));
			}
		}
	}

	protected List<List<List<M>>> computeMemberProperties(ISelectStatement statement) {
		final List<List<List<M>>> result = new ArrayList<>(axes.size());
		// Upper-cased so that asked properties match the additional ones whatever their case.
		final Set<String> additional = new HashSet<>();
		for (String a : additionalIntrinsicMemberProperties) {
			additional.add(a.toUpperCase());
		}
		for (int a = 0; a < axes.size(); a++) {
			final IHasDimensionality dim = axes.get(a).getDimensionality();
			final List<IMdxMemberProperty> asked = askedProperties(statement, a);
			final List<List<M>> byHierarchy = new ArrayList<>(dim.getHierarchyCount());
			for (int h = 0; h < dim.getHierarchyCount(); h++) {
				final List<M> props = new ArrayList<>();
				for (String name : additionalIntrinsicMemberProperties) {
					final IMdxMemberProperty p = MdxMemberProperties.getProperty(name);
					// A name that MdxMemberProperties does not know, or that the subclass converts
					// to null, is left out.
					final M converted = p == null ? null : convertAdditionalIntrinsicMemberProperty(p);
					if (converted != null) {
						props.add(converted);
					}
				}
				final int ordinal = dim.getHierarchy(h).getOrdinal();
				for (IMdxMemberProperty p : asked) {
					// A level-less asked property that is already an additional intrinsic is
					// skipped, so it appears once. For example, with additional [DISPLAY_INFO], an
					// asked "display_info" is not added again. A level property goes only to the
					// hierarchy of its level.
					if (p.getLevel() == null ? !additional.contains(p.getName().toUpperCase())
							: p.getLevel().getHierarchy().getOrdinal() == ordinal) {
						props.add(convertMemberProperty(p));
					}
				}
				byHierarchy.add(props);
			}
			result.add(byHierarchy);
		}
		return result;
	}

	/** The properties the axis (or the slicer) of that index asks for. */
	protected List<IMdxMemberProperty> askedProperties(ISelectStatement statement, int axisIndex) {
		if (statement == null) {
			return Collections.emptyList();
		}
		// Indexes from axesCount up read the statement's slicer. An axis the statement does not
		// list asks for nothing.
		final IAxisSpecification spec = axisIndex < axesCount
				? (axisIndex < statement.getAxes().size() ? statement.getAxes().get(axisIndex) : null)
				: statement.getSlicerAxis();
		final List<IMdxMemberProperty> p = spec == null ? null : spec.getMemberProperties();
		return p == null ? Collections.<IMdxMemberProperty> emptyList() : p;
	}

	/** @return the member property as the subclass exposes it */
	protected abstract M convertMemberProperty(IMdxMemberProperty p);

	/** @return the additional intrinsic property as the subclass exposes it, null to leave it out */
	protected abstract M convertAdditionalIntrinsicMemberProperty(IMdxMemberProperty p);

	/** @return the cell property as the subclass exposes it */
	protected abstract C convertCellProperty(IMdxCellProperty p);

	@Override
	public String getCubeName() {
		return cubeName;
	}

	@Override
	public int getAxesCount() {
		return axesCount;
	}

	@Override
	public boolean hasSlicerAxis() {
		// The list is longer than axesCount only when a slicer was added.
		return axes.size() > axesCount;
	}

	@Override
	public String getAxisName(int axisIndex) {
		// Every index from axesCount up is named SlicerAxis.
		return axisIndex < axesCount ? "Axis" + axisIndex : "SlicerAxis";
	}

	@Override
	public int getHierarchiesCount(int axisIndex) {
		return axes.get(axisIndex).getDimensionality().getHierarchyCount();
	}

	@Override
	public String getHierarchyUniqueName(int axisIndex, int hierarchyIndex) {
		return MdxUtil.hierarchyUniqueName(axes.get(axisIndex).getDimensionality().getHierarchy(hierarchyIndex));
	}

	@Override
	public List<M> getMemberProperties(int axisIndex, int hierarchyIndex) {
		return memberProperties.get(axisIndex).get(hierarchyIndex);
	}

	@Override
	public List<String> getAdditionalIntrinsicMemberProperties() {
		return additionalIntrinsicMemberProperties;
	}

	@Override
	public List<C> getCellProperties() {
		return cellProperties;
	}

}
