package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiExpression;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.UnknownMdxCubeException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;

import java.util.List;

/**
 * Names of the cube elements as MDX writes them, and checks of MDX definitions.
 */
public class MdxUtil {

	private MdxUtil() {
	}

	/**
	 * @param catalog the cubes a statement may read
	 * @param cube the name of the cube it reads
	 * @return that cube
	 * @throws UnknownMdxCubeException if the catalog has no such cube
	 */
	public static IMultiVersionActivePivot getPivot(ICatalog catalog, String cube) throws UnknownMdxCubeException {
		// The catalog's list is checked first, so an unknown name throws with that list instead of
		// looking up the cube.
		final IMultiVersionActivePivot pivot = catalog.getActivePivots().contains(cube) ? catalog.getActivePivot(cube) : null;
		if (pivot == null) {
			throw new UnknownMdxCubeException("Unknown cube " + cube + ", the catalog " + catalog.getId() + " has "
					+ catalog.getActivePivots());
		}
		return pivot;
	}

	/**
	 * Appends a name between brackets, a closing bracket in it doubled.
	 *
	 * @param name a name
	 * @param sb where to append it
	 */
	public static void quoteAndAppend(String name, StringBuilder sb) {
		sb.append(CompoundIdentifier.quote(name));
	}

	/** @return <code>[dimension]</code> */
	public static String dimensionUniqueName(IMdxDimension dimension) {
		return CompoundIdentifier.quote(dimension.getName());
	}

	/** @return <code>[dimension].[hierarchy]</code>, or <code>[Measures]</code> for the measures */
	public static String hierarchyUniqueName(IMdxHierarchy hierarchy) {
		// The measures are written by their dimension name alone, for example [Measures].
		if (isMeasureHierarchy(hierarchy)) {
			return CompoundIdentifier.quote(hierarchy.getDimension().getName());
		}
		return CompoundIdentifier.quote(hierarchy.getDimension().getName()) + "."
				+ CompoundIdentifier.quote(hierarchy.getName());
	}

	/** @return <code>[dimension].[hierarchy].[level]</code> */
	public static String levelUniqueName(IMdxLevel level) {
		return hierarchyUniqueName(level.getHierarchy()) + "." + CompoundIdentifier.quote(level.getName());
	}

	/** @return true for the measures hierarchy */
	public static boolean isMeasureHierarchy(IMdxHierarchy hierarchy) {
		// Both the name and the kind must match, so an ordinary hierarchy with that name is
		// written as [dimension].[hierarchy].
		return IMeasureHierarchy.MEASURE_HIERARCHY.equals(hierarchy.getName())
				&& hierarchy.getActivePivotHierarchy() instanceof IMeasureHierarchy;
	}

	/**
	 * @return the unique name of the member of the ALL level, null if the hierarchy has no ALL
	 *         level
	 */
	public static String allMemberName(IMdxHierarchy hierarchy) {
		// The ALL level must be the first level; a hierarchy with no levels has none.
		if (hierarchy.getLevelCount() == 0
				|| hierarchy.getLevel(0).getLevelInfo().getClassificationType() != ILevelInfo.ClassificationType.ALL) {
			return null;
		}
		final List<IMdxFixedMember> top = hierarchy.getCube().expandPivot(Members.returnTopMembers(hierarchy));
		// When the cube version has no top member, the default name for an empty hierarchy is used
		// instead.
		final String d = top.isEmpty() ? hierarchy.getDefaultMemberNameWhenEmpty() : top.get(0).getName();
		return hierarchyUniqueName(hierarchy) + "." + CompoundIdentifier.quote(d);
	}

	/** @return false if the calculated member says VISIBLE = 0 (or false) */
	public static boolean isVisible(IMdxFormulaMember member) {
		final IExpression v = member.getProperty("VISIBLE");
		// Only a literal VISIBLE can hide a member; a missing or computed one leaves it visible.
		if (v == null || !FunctionUtil.isLiteralScalar(v)) {
			return true;
		}
		final Object o = FunctionUtil.asLiteralScalar(v);
		if (o instanceof Number) {
			// Any non-zero number is visible: 0.0 hides, 0.5 shows.
			return ((Number) o).doubleValue() != 0;
		}
		// Only "false" in any case, or exactly "0", hides; the string "0.0" stays visible.
		return !"false".equalsIgnoreCase(String.valueOf(o)) && !"0".equals(String.valueOf(o));
	}

	/**
	 * Checks that a calculated member has a unique name and expressions that parse.
	 *
	 * @throws IllegalArgumentException if not
	 */
	public static void validate(ICalculatedMemberDescription desc) {
		check(desc.getUniqueName(), true, "unique name");
		if (desc.getUniqueName() != null) {
			try {
				// Needs at least two parts: [Measures].[Ratio] passes, [Ratio] alone is refused.
				if (MdxParsingUtils.parseUniqueName(desc.getUniqueName()).getParts().size() < 2) {
					throw new IllegalArgumentException("The unique name of a calculated member must start with its dimension: "
							+ desc.getUniqueName());
				}
			} catch (MdxException e) {
				// The parse error becomes an IllegalArgumentException and is kept as its cause.
				throw new IllegalArgumentException("Invalid unique name " + desc.getUniqueName() + ": " + e.getMessage(), e);
			}
		}
		// Only the value expression is required; each cell property expression is optional but
		// must parse when given.
		checkExpression(desc.getExpression(), true);
		checkExpression(desc.getFormatStringExpression(), false);
		checkExpression(desc.getForeColorExpression(), false);
		checkExpression(desc.getBackColorExpression(), false);
		checkExpression(desc.getFontNameExpression(), false);
		checkExpression(desc.getFontSizeExpression(), false);
		checkExpression(desc.getFontFlagsExpression(), false);
	}

	/**
	 * Checks that a KPI has a name and expressions that parse.
	 *
	 * @throws IllegalArgumentException if not
	 */
	public static void validate(IKpiDescription desc) {
		check(desc.getUniqueName(), true, "name");
		// Tested before the parse checks, so a KPI with no value gets this message.
		if (desc.getValue() == null) {
			throw new IllegalArgumentException("The KPI " + desc.getUniqueName() + " has no value");
		}
		checkKpiExpression(desc.getValue(), true);
		checkKpiExpression(desc.getGoal(), false);
		if (desc.getStatus() != null) {
			checkExpression(desc.getStatus().getExpression(), false);
		}
		if (desc.getTrend() != null) {
			checkExpression(desc.getTrend().getExpression(), false);
		}
		checkExpression(desc.getWeight(), false);
	}

	/**
	 * A missing KPI expression is skipped; its format string is always optional.
	 */
	protected static void checkKpiExpression(IKpiExpression e, boolean mandatory) {
		if (e == null) {
			return;
		}
		checkExpression(e.getExpression(), mandatory);
		checkExpression(e.getFormatString(), false);
	}

	protected static void check(String s, boolean mandatory, String what) {
		// A blank or whitespace-only string counts as missing. When mandatory is false, this never
		// throws.
		if (mandatory && (s == null || s.trim().isEmpty())) {
			throw new IllegalArgumentException("Missing " + what);
		}
	}

	protected static void checkExpression(String expression, boolean mandatory) {
		// A blank expression is not parsed; it fails only when mandatory.
		if (expression == null || expression.trim().isEmpty()) {
			check(expression, mandatory, "expression");
			return;
		}
		try {
			MdxParsingUtils.parseExpression(expression);
		} catch (MdxException e) {
			throw new IllegalArgumentException("Invalid MDX expression " + expression + ": " + e.getMessage(), e);
		}
	}

}
