package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The intrinsic member properties: the ones every member has.
 */
public class MdxMemberProperties {

	/** Member type: a regular member. */
	public static final int MDMEMBER_TYPE_REGULAR = 1;
	/** Member type: the member of the ALL level. */
	public static final int MDMEMBER_TYPE_ALL = 2;
	/** Member type: a measure. */
	public static final int MDMEMBER_TYPE_MEASURE = 3;
	/** Member type: a calculated member. */
	public static final int MDMEMBER_TYPE_FORMULA = 4;

	/** Largest children count DISPLAY_INFO can hold. */
	protected static final int DISPLAY_INFO_MAX_CHILDREN = 0xFFFF;

	/** The properties, by upper case name. */
	protected static final Map<String, IMdxMemberProperty> PROPERTIES = new LinkedHashMap<>();

	static {
		// Keys are stored upper case because getProperty upper-cases the name it looks up. The
		// LinkedHashMap keeps this order for getProperties.
		add("CUBE_NAME", m -> m.getHierarchy().getCube().getName());
		add("DIMENSION_UNIQUE_NAME", m -> MdxUtil.dimensionUniqueName(m.getHierarchy().getDimension()));
		add("HIERARCHY_UNIQUE_NAME", m -> MdxUtil.hierarchyUniqueName(m.getHierarchy()));
		add("LEVEL_UNIQUE_NAME", m -> MdxUtil.levelUniqueName(m.getLevel()));
		add("LEVEL_NUMBER", m -> m.getLevel().getOrdinal());
		add("MEMBER_NAME", IMdxMember::getName);
		add("MEMBER_UNIQUE_NAME", Members::uniqueName);
		add("MEMBER_CAPTION", m -> m instanceof IMdxFixedMember ? getCaption((IMdxFixedMember) m) : m.getName());
		add("MEMBER_TYPE", MdxMemberProperties::memberType);
		add("MEMBER_KEY", IMdxMember::getDiscriminator);
		add("MEMBER_VALUE", IMdxMember::getDiscriminator);
		// A member without a parent gives null here, and 0 for PARENT_LEVEL and PARENT_COUNT.
		add("PARENT_UNIQUE_NAME", m -> m.getParent() == null ? null : Members.uniqueName(m.getParent()));
		add("PARENT_LEVEL", m -> m.getParent() == null ? 0 : m.getParent().getLevel().getOrdinal());
		add("PARENT_COUNT", m -> m.getParent() == null ? 0 : 1);
		add("CHILDREN_CARDINALITY", MdxMemberProperties::childrenCardinality);
		// Capped at DISPLAY_INFO_MAX_CHILDREN. For example, 70000 children give 65535.
		add("DISPLAY_INFO", m -> Math.min(childrenCardinality(m), DISPLAY_INFO_MAX_CHILDREN));
		add("IS_DATAMEMBER", m -> IAxisMember.DATA_MEMBER_DISCRIMINATOR.equals(m.getDiscriminator()));
		add("DESCRIPTION", MdxMemberProperties::description);
	}

	/**
	 * A second add under the same name replaces the first, keeping its position in the order.
	 */
	protected static void add(final String name, final Function<IMdxMember, Object> value) {
		PROPERTIES.put(name, new IntrinsicProperty(name, value));
	}

	private MdxMemberProperties() {
	}

	/**
	 * @param name name of an intrinsic property, case-insensitive
	 * @return the property, null if there is no intrinsic property of that name
	 */
	public static IMdxMemberProperty getProperty(String name) {
		// The lookup is case-insensitive: "member_name" finds MEMBER_NAME. A null name throws.
		return PROPERTIES.get(name.toUpperCase());
	}

	/** @return the intrinsic properties */
	public static Collection<IMdxMemberProperty> getProperties() {
		// This is a read-only view over the registered properties, in registration order.
		return Collections.unmodifiableCollection(PROPERTIES.values());
	}

	/**
	 * @param member a member
	 * @return its caption: the CAPTION of a calculated member, the caption the cube formatter
	 *         gives a measure, or else its name
	 */
	public static String getCaption(IMdxFixedMember member) {
		// For a calculated member only a literal scalar CAPTION is used. Otherwise its name is
		// used, and the cube formatter is never consulted.
		if (member instanceof IMdxFormulaMember) {
			final IExpression c = ((IMdxFormulaMember) member).getProperty("CAPTION");
			if (c != null && FunctionUtil.isLiteralScalar(c)) {
				return FunctionUtil.asLiteralString(c);
			}
			return member.getName();
		}
		// Each missing link falls back to the name: no cube, no formatter, no caption map, or no
		// entry for the measure.
		if (Members.isMeasure(member) && member.getHierarchy().getCube() != null) {
			final ICubeFormatter f = member.getHierarchy().getCube().getCubeFormatter();
			final Map<String, String> captions = f == null ? null : f.getMeasureCaptions();
			final String caption = captions == null ? null : captions.get(member.getName());
			if (caption != null) {
				return caption;
			}
		}
		return member.getName();
	}

	protected static Object memberType(IMdxMember m) {
		// The formula check comes first, so a calculated measure reports FORMULA, not MEASURE. The
		// measure check precedes ALL.
		if (m instanceof IMdxFormulaMember) {
			return MDMEMBER_TYPE_FORMULA;
		}
		if (Members.isMeasure(m)) {
			return MDMEMBER_TYPE_MEASURE;
		}
		if (Members.isAll(m)) {
			return MDMEMBER_TYPE_ALL;
		}
		return MDMEMBER_TYPE_REGULAR;
	}

	protected static Object description(IMdxMember m) {
		if (m instanceof IMdxFormulaMember) {
			final IExpression d = ((IMdxFormulaMember) m).getProperty("DESCRIPTION");
			return d != null && FunctionUtil.isLiteralScalar(d) ? FunctionUtil.asLiteralString(d) : null;
		}
		// Only for pivot members whose cube member has properties. The key read is the lower-case
		// "description".
		if (m instanceof IMdxPivotMember && ((IMdxPivotMember) m).getActivePivotMember().getProperties() != null) {
			return ((IMdxPivotMember) m).getActivePivotMember().getProperties().getProperty("description");
		}
		return null;
	}

	/** @return the number of children of the member in the cube */
	protected static int childrenCardinality(IMdxMember m) {
		// Members that are not fixed, and members on the deepest level (depth equal to the level
		// count), have no children: 0.
		if (!(m instanceof IMdxFixedMember) || m.getDepth() >= m.getHierarchy().getLevelCount()) {
			return 0;
		}
		// Counts by expanding the member's quick drilldown in the cube, so each call does a cube
		// expansion.
		return m.getHierarchy().getCube().expand(Members.quickDrilldown((IMdxFixedMember) m)).size();
	}

	/**
	 * An intrinsic property, computed from the member.
	 */
	protected static class IntrinsicProperty implements IMdxMemberProperty {

		protected final String name;

		protected final Function<IMdxMember, Object> value;

		protected IntrinsicProperty(String name, Function<IMdxMember, Object> value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getUniqueName() {
			return name;
		}

		@Override
		public IMdxLevel getLevel() {
			return null;
		}

		@Override
		public Object getValue(IMdxMember member) {
			return value.apply(member);
		}

		@Override
		public String toString() {
			return name;
		}

	}

}
