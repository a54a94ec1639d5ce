package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification.DefinedType;
import com.syvirel.pivot.mdx.statement.impl.FormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A cube as MDX sees it, built on one version of a cube: its dimensions and hierarchies (the
 * measures first), the members of the version, and the calculated members and named sets of its
 * MDX context and of the statement being evaluated.
 */
public class MdxCube implements IMdxCube {

	protected final IActivePivotVersion version;

	protected final IMdxContext mdxContext;

	protected final boolean caseSensitive;

	protected final List<MdxDimension> dimensions = new ArrayList<>();

	/** Hierarchies by ordinal. */
	protected final List<MdxHierarchy> hierarchies = new ArrayList<>();

	/** Calculated members, by hierarchy ordinal. */
	protected final Map<Integer, List<IMdxFormulaMember>> formulaMembers = new LinkedHashMap<>();

	/** Named sets, by upper case name. */
	protected final Map<String, IMdxNamedSet> namedSets = new LinkedHashMap<>();

	/** The formulas of the MDX context (calculated members and named sets), in order. */
	protected final List<IFormulaSpecification> contextFormulas = new ArrayList<>();

	/** Descriptions of the measures added to the cube for the evaluated statement. */
	protected final List<IMeasureMemberDescription> activeMeasures = new ArrayList<>();

	protected ICubeFormatter cubeFormatter;

	/**
	 * A cube on the head version of a cube.
	 */
	public MdxCube(IMultiVersionActivePivot pivot) {
		this(pivot.getHead());
	}

	/**
	 * A cube on the most recent head among the heads of the branches of a cube.
	 */
	public MdxCube(IMultiVersionActivePivot pivot, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		// An empty map, or heads with no version, fall back to the head of the cube.
		this(MdxCubeUtil.getMostRecentHead(heads) != null ? MdxCubeUtil.getMostRecentHead(heads) : pivot.getHead());
	}

	/**
	 * A cube on a version of a cube.
	 */
	public MdxCube(IActivePivotVersion version) {
		this.version = version;
		// No context means case-sensitive names and no default members, calculated members or
		// named sets from a context.
		this.mdxContext = version.getContext() == null ? null : version.getContext().get(IMdxContext.class);
		this.caseSensitive = mdxContext == null || MdxContextUtil.getCaseSensitive(mdxContext);

		// Dimensions and hierarchies
		final List<? extends IHierarchy> versionHierarchies = version.getHierarchies();
		// Each hierarchy goes into the slot of its own ordinal, so hierarchies.get(ordinal) works.
		// This assumes the ordinals run from 0 to count - 1. A hierarchy listed in no dimension
		// leaves a null slot.
		final MdxHierarchy[] byOrdinal = new MdxHierarchy[versionHierarchies.size()];
		final List<? extends IDimension<? extends IHierarchy>> dims = version.getDimensions();
		for (int d = 0; d < dims.size(); d++) {
			final IDimension<? extends IHierarchy> dim = dims.get(d);
			// The dimension ordinal is its index in the version's list of dimensions.
			final MdxDimension mdxDim = new MdxDimension(this, dim, d);
			dimensions.add(mdxDim);
			final IHierarchy defaultHierarchy = dim.getDefaultHierarchy();
			for (IHierarchy h : dim.getHierarchies()) {
				final MdxHierarchy mdxHier = new MdxHierarchy(this, mdxDim, h);
				mdxDim.addHierarchy(mdxHier, h == defaultHierarchy);
				byOrdinal[h.getOrdinal()] = mdxHier;
			}
		}
		for (MdxHierarchy h : byOrdinal) {
			hierarchies.add(h);
		}

		if (mdxContext != null) {
			// Default members of the context
			final Map<String, List<String>> defaults = mdxContext.getDefaultMembers();
			if (defaults != null) {
				for (Map.Entry<String, List<String>> e : defaults.entrySet()) {
					// A key that matches no hierarchy is ignored.
					final MdxHierarchy h = findHierarchyByKey(e.getKey());
					if (h != null) {
						// Only the path is stored here. It is resolved on each getDefaultMember
						// call, once the calculated members are known.
						h.setContextDefaultPath(e.getValue());
					}
				}
			}
			// Calculated members and named sets of the context; one that does not parse or names
			// an unknown place is left out
			if (mdxContext.getCalculatedMembers() != null) {
				// Calculated members are added before named sets. A later formula with the same
				// name replaces an earlier one.
				for (ICalculatedMemberDescription desc : mdxContext.getCalculatedMembers()) {
					try {
						final IFormulaSpecification f = toFormula(desc);
						addFormula(f);
						// A formula goes into contextFormulas only after addFormula succeeds, so a
						// rejected one is in neither place.
						contextFormulas.add(f);
					} catch (MdxException e) {
						// not part of this cube
					}
				}
			}
			if (mdxContext.getNamedSets() != null) {
				for (INamedSetDescription desc : mdxContext.getNamedSets()) {
					try {
						final ICompoundIdentifier name = MdxParsingUtils.parseUniqueName(desc.getUniqueName());
						final Map<String, IExpression> props = new LinkedHashMap<>();
						putString(props, "CAPTION", desc.getCaption());
						putString(props, "DESCRIPTION", desc.getDescription());
						putString(props, "DISPLAY_FOLDER", desc.getFolder());
						// Keeps the raw text of the set expression next to its parsed form.
						putString(props, "qfs_statement", desc.getExpression());
						final IFormulaSpecification f = new FormulaSpecification(DefinedType.Set, name,
								MdxParsingUtils.parseExpression(desc.getExpression()), props);
						addFormula(f);
						contextFormulas.add(f);
					} catch (MdxException e) {
						// not part of this cube
					}
				}
			}
		}
	}

	/**
	 * A null value adds nothing. An empty string is still stored, unlike in putExpression.
	 */
	protected static void putString(Map<String, IExpression> props, String key, String value) {
		if (value != null) {
			props.put(key, Literal.createString(value));
		}
	}

	/**
	 * @param desc a calculated member of the MDX context
	 * @return its formula
	 * @throws MdxException if its name or expressions do not parse
	 */
	public static IFormulaSpecification toFormula(ICalculatedMemberDescription desc) throws MdxException {
		final ICompoundIdentifier name = MdxParsingUtils.parseUniqueName(desc.getUniqueName());
		final Map<String, IExpression> props = new LinkedHashMap<>();
		putExpression(props, "FORMAT_STRING", desc.getFormatStringExpression());
		putExpression(props, "FORE_COLOR", desc.getForeColorExpression());
		putExpression(props, "BACK_COLOR", desc.getBackColorExpression());
		putExpression(props, "FONT_NAME", desc.getFontNameExpression());
		putExpression(props, "FONT_SIZE", desc.getFontSizeExpression());
		putExpression(props, "FONT_FLAGS", desc.getFontFlagsExpression());
		putString(props, "CAPTION", desc.getCaption());
		putString(props, "DESCRIPTION", desc.getDescription());
		putString(props, "DISPLAY_FOLDER", desc.getFolder());
		if (desc.getSolveOrder() != null) {
			props.put("SOLVE_ORDER", Literal.createNumber(desc.getSolveOrder()));
		}
		if (desc.isVisible() != null) {
			// The visibility flag is stored as the number 1 or 0.
			props.put("VISIBLE", Literal.createNumber(desc.isVisible() ? 1 : 0));
		}
		if (desc.getAdditionalProperties() != null) {
			// These are put last, so an additional property named like a standard key (e.g.
			// CAPTION) overwrites that key's value.
			for (Map.Entry<String, String> e : desc.getAdditionalProperties().entrySet()) {
				putString(props, e.getKey(), e.getValue());
			}
		}
		return new FormulaSpecification(DefinedType.Member, name, MdxParsingUtils.parseExpression(desc.getExpression()),
				props);
	}

	protected static void putExpression(Map<String, IExpression> props, String key, String expression)
			throws MdxException {
		// A null or empty expression is treated as absent and is not parsed.
		if (expression != null && !expression.isEmpty()) {
			props.put(key, MdxParsingUtils.parseExpression(expression));
		}
	}

	/**
	 * Finds a hierarchy from a key of the default members of the MDX context: its unique name,
	 * "dimension@hierarchy" or its name.
	 */
	protected MdxHierarchy findHierarchyByKey(String key) {
		for (MdxHierarchy h : hierarchies) {
			// Hierarchies are tried in ordinal order, so a bare name shared by two hierarchies
			// resolves to the first one.
			if (same(key, h.getUniqueName()) || same(key, h.getDimension().getName() + "@" + h.getName())
					|| same(key, h.getName())) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Adds a calculated member or a named set (of the MDX context, or of the WITH clause of the
	 * evaluated statement). A formula of the same name replaces the former one.
	 *
	 * @param formula the formula
	 * @return the element added
	 * @throws MdxException if a calculated member is placed in a hierarchy or under a member the
	 *         cube does not have
	 */
	public Object addFormula(IFormulaSpecification formula) throws MdxException {
		final List<String> parts = formula.getName().getParts();
		if (formula.getDefinedType() == DefinedType.Set) {
			final String name = parts.get(parts.size() - 1);
			final IMdxNamedSet set = new NamedSet(name, formula);
			// Named sets are keyed by the upper-cased last part, so redefining a set in any case
			// replaces it. lookupNamedSet applies case sensitivity afterwards.
			namedSets.put(name.toUpperCase(), set);
			return set;
		}
		// A member name needs at least a dimension and a name.
		if (parts.size() < 2) {
			throw new MdxException("The calculated member " + formula.getName()
					+ " must be named after its hierarchy, e.g. [Measures].[name]");
		}
		// [Dimension].[Hierarchy].[parent path...].[name] or [Dimension].[parent path...].[name]
		final IMdxDimension dim = lookupDimension(parts.get(0));
		if (dim == null) {
			throw new MdxException("Unknown dimension " + parts.get(0) + " for the calculated member " + formula.getName());
		}
		IMdxHierarchy hier = null;
		int next = 1;
		// With exactly two parts, the second part is the member name. With more, the second part
		// is a hierarchy only if one has that name. Otherwise it starts a parent path in the
		// default hierarchy: e.g. [Geography].[Europe].[X], with no Europe hierarchy, puts X under
		// member Europe.
		if (parts.size() > 2) {
			hier = lookupHierarchy(dim, parts.get(1));
			if (hier != null) {
				next = 2;
			}
		}
		if (hier == null) {
			hier = dim.getDefaultHierarchy();
		}
		IMdxFixedMember parent = null;
		// The parent path is every part between the hierarchy (or dimension) and the last part. It
		// is empty when there is nothing between them.
		if (next < parts.size() - 1) {
			parent = lookupMember(hier, parts.subList(next, parts.size() - 1).toArray(new String[0]));
			if (parent == null) {
				throw new MdxException("Unknown parent " + parts.subList(next, parts.size() - 1)
						+ " for the calculated member " + formula.getName());
			}
		}
		final String name = parts.get(parts.size() - 1);
		final FormulaMember member = new FormulaMember(hier, parent, name, formula);
		final List<IMdxFormulaMember> list = formulaMembers.computeIfAbsent(hier.getOrdinal(), k -> new ArrayList<>());
		// Drops the member with the same parent path and name, so a redefinition replaces it and
		// moves to the end of the list.
		list.removeIf(m -> m.equals(member));
		list.add(member);
		return member;
	}

	/** @return the formulas of the MDX context, as parsed (resolved by the first resolution) */
	public List<IFormulaSpecification> getContextFormulas() {
		// Returns the internal list itself, not a copy.
		return contextFormulas;
	}

	/** @return the calculated members of the hierarchy */
	public List<IMdxFormulaMember> getFormulaMembers(IMdxHierarchy hierarchy) {
		final List<IMdxFormulaMember> l = formulaMembers.get(hierarchy.getOrdinal());
		// The empty list returned for a hierarchy with no calculated member is immutable.
		return l == null ? Collections.<IMdxFormulaMember> emptyList() : l;
	}

	/**
	 * Compares two names as the MDX context says (case-sensitive by default).
	 */
	public boolean same(String a, String b) {
		// a must not be null.
		return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	/** @return the MDX context of the cube version, null if none */
	public IMdxContext getMdxContext() {
		return mdxContext;
	}

	@Override
	public String getName() {
		return version.getId();
	}

	@Override
	public IActivePivotVersion getVersion() {
		return version;
	}

	@Override
	public ICubeFormatter getCubeFormatter() {
		if (cubeFormatter == null) {
			// Created on first use and kept for the life of the cube.
			cubeFormatter = MdxContextUtil.createCubeFormatter(getName(), mdxContext);
		}
		return cubeFormatter;
	}

	@Override
	public int getHierarchyCount() {
		return hierarchies.size();
	}

	@Override
	public IMdxHierarchy getHierarchy(int ordinal) {
		return hierarchies.get(ordinal);
	}

	@Override
	public int getDimensionCount() {
		return dimensions.size();
	}

	@Override
	public IMdxDimension getDimension(int ordinal) {
		return dimensions.get(ordinal);
	}

	@Override
	public int getEpochHierarchyOrdinal() {
		for (MdxHierarchy h : hierarchies) {
			if (IHierarchy.EPOCH_HIERARCHY_NAME.equals(h.getName())
					&& IDimension.EPOCH_DIMENSION_NAME.equals(h.getDimension().getName())) {
				return h.getOrdinal();
			}
		}
		// -1 when the cube has no epoch hierarchy.
		return -1;
	}

	@Override
	public IMdxDimension lookupDimension(String name) {
		for (MdxDimension d : dimensions) {
			if (same(name, d.getName())) {
				return d;
			}
		}
		return null;
	}

	@Override
	public IMdxHierarchy lookupHierarchy(IMdxDimension dimension, String name) {
		for (int i = 0; i < dimension.getHierarchyCount(); i++) {
			if (same(name, dimension.getHierarchy(i).getName())) {
				return dimension.getHierarchy(i);
			}
		}
		return null;
	}

	/**
	 * @param name name of a hierarchy (the first one of that name), or a
	 *        <code>[dimension].[hierarchy]</code> unique name
	 * @return the hierarchy, null if none
	 */
	public IMdxHierarchy lookupHierarchy(String name) {
		for (MdxHierarchy h : hierarchies) {
			if (same(name, h.getName()) || same(name, h.getUniqueName())) {
				return h;
			}
		}
		return null;
	}

	@Override
	public IMdxLevel lookupLevel(IMdxHierarchy hierarchy, String name) {
		for (int i = 0; i < hierarchy.getLevelCount(); i++) {
			if (same(name, hierarchy.getLevel(i).getName())) {
				return hierarchy.getLevel(i);
			}
		}
		return null;
	}

	@Override
	public IMdxFixedMember lookupMember(IMdxHierarchy hierarchy, String[] namePath) {
		if (namePath.length == 0) {
			return null;
		}
		// The hierarchy must be an MdxHierarchy of this cube.
		final MdxHierarchy h = (MdxHierarchy) hierarchy;
		// Calculated members come after cube members, so a cube member of the same name is found
		// first at each step of the path.
		IMdxFixedMember current = findByName(withFormulas(h, h.getRootMembers(), null), namePath[0]);
		for (int i = 1; i < namePath.length && current != null; i++) {
			current = findByName(withFormulas(h, h.getChildren(current), current), namePath[i]);
		}
		return current;
	}

	protected IMdxFixedMember findByName(List<IMdxFixedMember> members, String name) {
		for (IMdxFixedMember m : members) {
			if (same(name, m.getName())) {
				return m;
			}
		}
		return null;
	}

	/** The members given followed by the calculated members under the given parent. */
	protected List<IMdxFixedMember> withFormulas(MdxHierarchy h, List<IMdxFixedMember> members, IMdxFixedMember parent) {
		final List<IMdxFormulaMember> formulas = getFormulaMembers(h);
		if (formulas.isEmpty()) {
			return members;
		}
		final List<IMdxFixedMember> result = new ArrayList<>(members);
		for (IMdxFormulaMember f : formulas) {
			// Root-level calculated members have a null parent. The others are matched to the
			// parent with equals, not identity.
			if (parent == null ? f.getParent() == null : parent.equals(f.getParent())) {
				result.add(f);
			}
		}
		return result;
	}

	@Override
	public Collection<String> getNamedSetIds() {
		final List<String> ids = new ArrayList<>(namedSets.size());
		for (IMdxNamedSet s : namedSets.values()) {
			ids.add(s.getName());
		}
		return ids;
	}

	@Override
	public IMdxNamedSet lookupNamedSet(String id) {
		final IMdxNamedSet s = namedSets.get(id.toUpperCase());
		// Case-insensitive map, case-sensitive check: with case sensitivity on, a set named Top10
		// is not found as TOP10.
		return s == null || (caseSensitive && !s.getName().equals(id)) ? null : s;
	}

	@Override
	public List<? extends IMember> retrieveMembers(IMdxHierarchy hierarchy, int levelOrdinal) {
		return hierarchy.getActivePivotHierarchy().retrieveMembers(levelOrdinal);
	}

	@Override
	public List<IMdxFixedMember> retrieveMeasures(boolean sort, boolean includeCalculated, boolean excludeHidden) {
		// The measures hierarchy is at ordinal 0.
		final MdxHierarchy measures = hierarchies.get(0);
		final List<IMdxFixedMember> result = new ArrayList<>();
		for (IMdxFixedMember m : measures.getRootMembers()) {
			// Root members here are always PivotMember wrappers, so the cast holds.
			final IMember apm = ((IMdxPivotMember) m).getActivePivotMember();
			if (excludeHidden && apm instanceof IMeasureMember && !((IMeasureMember) apm).isVisible()) {
				continue;
			}
			result.add(m);
		}
		if (includeCalculated) {
			for (IMdxFormulaMember f : getFormulaMembers(measures)) {
				if (excludeHidden && !MdxUtil.isVisible(f)) {
					continue;
				}
				result.add(f);
			}
		}
		if (sort) {
			// Sorts by String natural order, which is case-sensitive. Calculated and cube measures
			// are mixed together.
			result.sort(Comparator.comparing(IMdxFixedMember::getName));
		}
		return result;
	}

	@Override
	public List<IMdxFixedMember> expand(IMdxMember member) {
		return expand(member, true);
	}

	@Override
	public List<IMdxFixedMember> expandPivot(IMdxMember member) {
		return expand(member, false);
	}

	protected List<IMdxFixedMember> expand(IMdxMember member, boolean withFormulas) {
		if (member instanceof IMdxFixedMember) {
			return Collections.singletonList((IMdxFixedMember) member);
		}
		// A member that is not fixed must be a RangeMember.
		final RangeMember range = (RangeMember) member;
		final MdxHierarchy h = (MdxHierarchy) range.getHierarchy();
		final int level = range.getLevel().getOrdinal();
		final IMdxFixedMember ancestor = range.getAncestor();
		final List<IMdxFixedMember> result = new ArrayList<>(h.getMembers(level, ancestor));
		if (withFormulas) {
			for (IMdxFormulaMember f : getFormulaMembers(h)) {
				// The level ordinal is depth - 1: for level 2, only formula members of depth 3
				// qualify. Under an ancestor, the ancestor itself is excluded, and only members
				// below it count.
				if (f.getDepth() == level + 1 && (ancestor == null || (!f.equals(ancestor) && isAncestor(ancestor, f)))) {
					result.add(f);
				}
			}
		}
		return result;
	}

	/** @return true if a is an ancestor of m (or m itself) */
	protected static boolean isAncestor(IMdxFixedMember a, IMdxFixedMember m) {
		for (IMdxFixedMember p = m; p != null; p = p.getParent()) {
			if (p.equals(a)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getChildrenCount(IMdxFixedMember member) {
		// A member on the last level has no children.
		if (member.getDepth() >= member.getHierarchy().getLevelCount()) {
			return 0;
		}
		// Counts only the children from the cube version; calculated members are left out.
		return expandPivot(com.syvirel.pivot.mdx.eval.impl.Members.quickDrilldown(member)).size();
	}

	@Override
	public int getHierarchyCardinality(IMdxHierarchy hierarchy) {
		int n = 0;
		for (int l = 0; l < hierarchy.getLevelCount(); l++) {
			// Sums the cardinality of every level. Each level is walked from the roots again.
			n += getLevelCardinality(hierarchy.getLevel(l));
		}
		return n;
	}

	@Override
	public int getLevelCardinality(IMdxLevel level) {
		// Counts only members of the cube version, not calculated members.
		return ((MdxHierarchy) level.getHierarchy()).getMembers(level.getOrdinal(), null).size();
	}

	@Override
	public Collection<IMeasureMemberDescription> getActiveMeasures() {
		return Collections.unmodifiableList(activeMeasures);
	}

	@Override
	public IExpression getCellProperty(IMdxMember member, String property, boolean inherit) {
		// With inherit, walks up through the parents and returns the first value found. Without
		// it, only the member itself is read.
		for (IMdxMember m = member; m != null; m = inherit ? m.getParent() : null) {
			if (m instanceof IMdxFormulaMember) {
				final IExpression e = ((IMdxFormulaMember) m).getProperty(property);
				if (e != null) {
					return e;
				}
			} else if (m instanceof IMdxPivotMember) {
				final Properties p = ((IMdxPivotMember) m).getActivePivotMember().getProperties();
				final String v = p == null ? null : p.getProperty(property);
				if (v != null) {
					// A cube member property is a plain string, so it is wrapped as a string
					// literal.
					return Literal.createString(v);
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "MdxCube[" + getName() + "]";
	}

}
