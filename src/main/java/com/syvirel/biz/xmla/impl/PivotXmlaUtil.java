/*
 * Static helpers that turn pivot and MDX metadata into the strings and numbers reported by XMLA
 * discovery: bracketed unique names, captions, descriptions, folders, format strings, data types
 * and cardinalities. Captions and descriptions go through an ICubeFormatter first. When the
 * formatter gives nothing useful, they fall back to properties in the formula specification, read
 * by extractStringProperty. Measure helpers branch on isCalculated: stored measures read the
 * wrapped pivot measure member, and calculated ones read their formula properties. The only shared
 * state is a volatile cardinality flag, set from a system property when the class loads and
 * changeable later through its setter.
 */
package com.syvirel.biz.xmla.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MeasuresDefinition;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_SetsDefinition;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IHasFormulaSpecification;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.statement.IExpression;

public class PivotXmlaUtil {

	/**
	 * Name of the system property read once, at class load, to seed the cardinality flag.
	 */
	public static final String DISCOVERY_APPROX_CARDINALITY = "xmlaDiscoveryApproxCardinality";

	/**
	 * When true, the cardinality helpers report 1 instead of asking the cube. It is volatile so a
	 * value set by one thread is seen by the others.
	 */
	protected static volatile boolean discoveryApproxCardinality;
	static {
		// If the system property is absent the flag is true, so by default every hierarchy and
		// level reports a cardinality of 1.
		setDiscoveryApproxCardinality(Boolean.parseBoolean(System.getProperty(DISCOVERY_APPROX_CARDINALITY, "true")));
	}

	private PivotXmlaUtil() {
		// Util class
	}

	/**
	 * Returns the property's literal scalar as text. The default is returned both when the
	 * property is absent and when asLiteralScalar yields null for its expression.
	 */
	public static String extractStringProperty(IHasFormulaSpecification hasFormulaSpec, String property,
			String defaultValue) {
		IExpression exp = hasFormulaSpec.getProperty(property);
		if (exp != null) {
			Object v = FunctionUtil.asLiteralScalar(exp);
			if (v == null)
				return defaultValue;
			return v.toString();
		}
		return defaultValue;
	}

	public static String getCaption(final IMdxNamedSet namedSet, final ICubeFormatter cubeFormatter) {
		final String name = namedSet.getName();
		final String caption = cubeFormatter.getSetCaption(name);
		// The formatter counts as having no caption when it returns null or the bare name. In that
		// case the SET_CAPTION property is used, defaulting to the name, so set "Top10" with
		// neither a formatter entry nor a caption property yields "Top10".
		return caption == null || caption.equals(name) ? extractStringProperty(namedSet,
				MDSchema_SetsDefinition.SET_CAPTION.getName(), name) : caption;
	}

	public static String getFolderCaption(final IMdxNamedSet namedSet, final ICubeFormatter cubeFormatter) {
		return cubeFormatter.getFolderCaption(extractStringProperty(namedSet,
				MDSchema_SetsDefinition.SET_DISPLAY_FOLDER.getName(), null));
	}

	public static String getDescription(final IOlapElement olapElement, final String defValue,
			final ICubeFormatter cubeFormatter) {
		// A null element or a null property map returns defValue without calling the formatter.
		if (null == olapElement || null == olapElement.getProperties())
			return defValue;
		final String desc = olapElement.getProperties().getProperty("description", defValue);
		// A null result returns defValue unformatted; any other text is passed through the
		// formatter.
		return desc == null ? defValue : cubeFormatter.getDescription(desc);
	}

	public static String uniqueName(final ILevel level) {
		return uniqueName(level.getLevelInfo());
	}

	/**
	 * Builds dimension, hierarchy and level as three bracketed segments joined by dots, each name
	 * escaped by MdxNamingUtil first. Plain names Geo, Geo and City give [Geo].[Geo].[City].
	 */
	public static String uniqueName(final ILevelInfo level) {
		final String dimensionName = level.getHierarchyInfo().getDimensionInfo().getName();
		final String hierarchyName = level.getHierarchyInfo().getName();
		final String levelName = level.getName();

		final StringBuilder sb = new StringBuilder(dimensionName.length() + hierarchyName.length() + levelName.length()
				+ 5);
		sb.append('[');
		MdxNamingUtil.escapeAndAppend(dimensionName, sb);
		sb.append("].[");
		MdxNamingUtil.escapeAndAppend(hierarchyName, sb);
		sb.append("].[");
		MdxNamingUtil.escapeAndAppend(levelName, sb);
		sb.append(']');

		return sb.toString();
	}

	public static String uniqueName(final IMember member) {
		// Measures take the Measures-prefixed form. Every other member is cast to IAxisMember, and
		// that cast throws ClassCastException for any other type.
		if (member instanceof IMeasureMember) {
			return uniqueName((IMeasureMember) member);
		}

		return uniqueName((IAxisMember) member);
	}

	/**
	 * Joins "Measures" and the member name, each quoted by MdxNamingUtil, with a dot; no hierarchy
	 * or level segment is written.
	 */
	public static String uniqueName(final IMeasureMember measure) {
		final String memberName = measure.getName();
		final StringBuilder sb = new StringBuilder(memberName.length() + 13);
		MdxNamingUtil.quoteAndAppend("Measures", sb);
		sb.append('.');
		MdxNamingUtil.quoteAndAppend(memberName, sb);
		return sb.toString();
	}

	public static String uniqueName(final IAxisMember axisMember) {
		return uniqueNameBuilder(axisMember).toString();
	}

	/**
	 * Recurses up to the root ancestor, which writes dimension, hierarchy, its own level and its
	 * name; each descendant then appends .[name]. For example, root "EU" at level "Region" of
	 * Geo/Geo with child "FR" gives [Geo].[Geo].[Region].[EU].[FR]. It returns the builder so each
	 * level appends to one buffer.
	 */
	public static StringBuilder uniqueNameBuilder(final IAxisMember axisMember) {
		if (axisMember.getParent() != null) {
			StringBuilder sb = uniqueNameBuilder(axisMember.getParent());
			sb.append(".[");
			MdxNamingUtil.escapeAndAppend(axisMember.getName(), sb);
			sb.append(']');
			return sb;
		}

		final String dimensionName = axisMember.getHierarchyInfo().getDimensionInfo().getName();
		final String hierarchyName = axisMember.getHierarchyInfo().getName();
		final String levelName = axisMember.getLevelInfo().getName();
		final String memberName = axisMember.getName();

		final StringBuilder sb = new StringBuilder(dimensionName.length() + levelName.length() + memberName.length()
				+ 8);
		sb.append('[');
		MdxNamingUtil.escapeAndAppend(dimensionName, sb);
		sb.append("].[");
		MdxNamingUtil.escapeAndAppend(hierarchyName, sb);
		sb.append("].[");
		MdxNamingUtil.escapeAndAppend(levelName, sb);
		sb.append("].[");
		MdxNamingUtil.escapeAndAppend(memberName, sb);
		sb.append(']');

		return sb;
	}

	/**
	 * Overrides the system-property value at run time; both cardinality helpers read the flag on
	 * each call.
	 */
	public static void setDiscoveryApproxCardinality(boolean discoveryApproxCardinality) {
		PivotXmlaUtil.discoveryApproxCardinality = discoveryApproxCardinality;
	}

	public static int hierarchyCardinality(IMdxHierarchy hierarchy) {
		// With the flag set, this returns 1 without asking the cube for a count.
		return discoveryApproxCardinality ? 1 : hierarchy.getCube().getHierarchyCardinality(hierarchy);
	}

	public static int cardinality(IMdxLevel level) {
		return discoveryApproxCardinality ? 1 : level.getHierarchy().getCube().getLevelCardinality(level);
	}

	public static String getCaption(IMdxFixedMember member) {
		return MdxMemberProperties.getCaption(member);
	}

	/**
	 * If getKpiCaption returns the unique name unchanged, the formatter has no caption. The KPI
	 * description's own caption is used instead, or the unique name when that is null.
	 */
	public static String getCaption(ICubeFormatter formatter, IKpiDescription kpi) {
		String uniqueName = kpi.getUniqueName();
		String kpiCaption = formatter.getKpiCaption(uniqueName);
		if (kpiCaption.equals(uniqueName)) {
			// Fall back to the caption of the KPI description.
			String captionInDesc = kpi.getCaption();
			return captionInDesc == null ? uniqueName : captionInDesc;
		}
		return kpiCaption;
	}

	public static String getDescription(IMdxFixedMember measure, String defaultValue, ICubeFormatter cubeFormatter) {

		// Stored measures must be IMdxPivotMember wrapping an IMeasureMember, and their
		// description comes from that member's properties. Calculated ones must be
		// IMdxFormulaMember and use the DESCRIPTION formula property.
		if (!measure.isCalculated()) { // basic measure
			IMeasureMember mm = (IMeasureMember) ((IMdxPivotMember) measure).getActivePivotMember();
			return getDescription(mm, defaultValue, cubeFormatter);
		}
		// calculated member
		IMdxFormulaMember formula = (IMdxFormulaMember) measure;
		String desc = extractStringProperty(formula, MDSchema_MeasuresDefinition.DESCRIPTION.getName(), null);
		return desc == null ? defaultValue : cubeFormatter.getDescription(desc);
	}

	public static String getDescription(IMdxNamedSet namedSet, String defaultValue, ICubeFormatter cubeFormatter) {
		// The set name is the fallback when no description property exists, so defaultValue is
		// returned only when that name is null. Otherwise the text goes through the formatter.
		String desc = extractStringProperty(namedSet, MDSchema_MeasuresDefinition.DESCRIPTION.getName(),
				namedSet.getName());
		return desc == null ? defaultValue : cubeFormatter.getDescription(desc);
	}

	public static String getFormatString(IMdxFixedMember measure) {
		IMdxCube cube = measure.getHierarchy().getCube();
		// Looks up the FORMAT_STRING cell property the cube holds for this measure. It returns
		// null when there is none, otherwise its literal string.
		IExpression exp = cube.getCellProperty(measure, MdxCellProperty.FORMAT_STRING.getName(), false);
		if (exp != null) {
			return FunctionUtil.asLiteralString(exp);
		}
		return null;
	}

	public static String getMeasureGroup(IMdxFixedMember measure) {
		// Stored measures report their own group; calculated ones read MEASUREGROUP_NAME and give
		// null when it is absent.
		if (!measure.isCalculated()) { // basic measure
			IMeasureMember mm = (IMeasureMember) ((IMdxPivotMember) measure).getActivePivotMember();
			return mm.getGroup();
		}
		// calculated member
		IMdxFormulaMember formula = (IMdxFormulaMember) measure;
		return extractStringProperty(formula, MDSchema_MeasuresDefinition.MEASUREGROUP_NAME.getName(), null);
	}

	public static String getFolder(IMdxFixedMember measure) {
		// Same split as getMeasureGroup: a stored member's folder, or the MEASURE_DISPLAY_FOLDER
		// property, which gives null when absent.
		if (!measure.isCalculated()) { // basic measure
			IMeasureMember mm = (IMeasureMember) ((IMdxPivotMember) measure).getActivePivotMember();
			return mm.getFolder();
		}
		// calculated member
		IMdxFormulaMember formula = (IMdxFormulaMember) measure;
		return extractStringProperty(formula, MDSchema_MeasuresDefinition.MEASURE_DISPLAY_FOLDER.getName(), null);
	}

	public static String getFolderCaption(IMdxFixedMember measure, ICubeFormatter cubeFormatter) {
		return cubeFormatter.getFolderCaption(getFolder(measure));
	}

	public static String getExpression(IMdxFixedMember measure) {
		// Stored measures have no expression. Calculated ones return the "qfs_statement" property,
		// or the member name when it is absent.
		if (!measure.isCalculated()) { // basic measure
			return null;
		}
		// calculated member
		IMdxFormulaMember formula = (IMdxFormulaMember) measure;
		return extractStringProperty(formula, "qfs_statement", formula.getName());
	}

	public static String getType(IMdxFixedMember measure) {
		// Only stored measures get a data type, mapped by Types.getContentTypeString. A stored
		// measure with no active pivot member throws; calculated measures return null.
		if (!measure.isCalculated()) { // basic measure
			IMdxPivotMember pivotMeasure = (IMdxPivotMember) measure;
			final IMeasureMember measureMember = (IMeasureMember) pivotMeasure.getActivePivotMember();

			if (measureMember != null) {
				return Types.getContentTypeString(measureMember.getDataType());
			} else {
				throw new QuartetRuntimeException(measure + " not allowed ");
			}
		} else { // calculated member
			return null;
		}
	}

	public static boolean isVisible(IMdxFixedMember measure) {
		return Members.isVisible(measure);
	}

	public static String getDefaultMemberUniqueName(IMdxHierarchy hier) {
		IMdxMember defaultMember = hier.getDefaultMember();
		// With a default member, that member's unique name is returned. Otherwise the prefix is
		// the dimension's quoted name for the measures hierarchy, or the first level's unique name
		// for any other hierarchy. A dot and the quoted getDefaultMemberNameWhenEmpty name follow.
		if (defaultMember != null) {
			return Members.uniqueName(defaultMember);
		} else {

			StringBuilder sb = new StringBuilder();
			if (MdxUtil.isMeasureHierarchy(hier)) {
				hier.getDimension().appendQuotedName(sb);
			} else {
				IMdxLevel level = hier.getLevel(0);
				sb.append(MdxUtil.levelUniqueName(level));
			}
			sb.append('.');
			MdxUtil.quoteAndAppend(hier.getDefaultMemberNameWhenEmpty(), sb);
			return sb.toString();
		}
	}
}
