package com.syvirel.pivot.mdx.eval.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.impl.OlapElementLookup;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.impl.EmptyHierarchyMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.ResolvedElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates resolved MDX expressions on an {@link MdxCube}.
 * <p>
 * Sets are made of member and tuple references, braces, <code>.Members</code>,
 * <code>.AllMembers</code>, <code>.Children</code>, member ranges (<code>a:b</code>),
 * <code>CrossJoin</code> (or <code>*</code>) and <code>Members("unique name")</code>. Members are
 * also reached through <code>.CurrentMember</code>, <code>.DefaultMember</code>,
 * <code>.Parent</code>, <code>.FirstChild</code>, <code>.LastChild</code>,
 * <code>.PrevMember</code> and <code>.NextMember</code>. Scalars come from literals, cell
 * references (a member or a tuple), the arithmetic, comparison, logical and string operators,
 * <code>CASE</code>, and the <code>.Name</code>, <code>.UniqueName</code>, <code>.Caption</code>,
 * <code>.Ordinal</code>, <code>.Count</code> and <code>.Value</code> properties.
 * <p>
 * The value of a cell is the value of the calculated member of its coordinates with the highest
 * SOLVE_ORDER, evaluated with the cell as current context; a cell whose coordinates are all
 * members of the cube is read from the cube through the {@link ICellRetriever}, and kept.
 */
public class MdxEvaluator {

	/** Deepest nesting of calculated members before the evaluation is stopped. */
	protected static final int MAX_DEPTH = 64;

	/**
	 * Reads cells from the cube.
	 */
	public interface ICellRetriever {

		/**
		 * @param locations point locations
		 * @param measures measure names
		 * @return the cells of those locations for those measures (absent cells are empty)
		 * @throws MdxException if the cube refuses or fails the query
		 */
		ICellSet retrieve(Collection<ILocation> locations, Collection<String> measures) throws MdxException;
	}

	protected final MdxCube cube;

	protected final ICellRetriever retriever;

	/** Whether a name of an unknown member is ignored (true) or refused. */
	protected final boolean ignoreInvalidMembers;

	/** Current member of each hierarchy, by ordinal. */
	protected IMdxMember[] context;

	/** Cells read from the cube: location, then measure, then value. */
	protected final Map<ILocation, Map<String, Object>> cache = new HashMap<>();

	/** Nesting of the calculated members being evaluated. */
	protected int depth = 0;

	/**
	 * @param cube the cube
	 * @param retriever the way to read cells from the cube
	 * @param ignoreInvalidMembers true to ignore the names of unknown members
	 */
	public MdxEvaluator(MdxCube cube, ICellRetriever retriever, boolean ignoreInvalidMembers) {
		this.cube = cube;
		this.retriever = retriever;
		this.ignoreInvalidMembers = ignoreInvalidMembers;
		// Evaluation starts with the default member of every hierarchy as the current context.
		this.context = defaultMembers();
	}

	/** @return the cube */
	public MdxCube getCube() {
		return cube;
	}

	/**
	 * @return the default member of each hierarchy, by ordinal; for a hierarchy without member in
	 *         the version, the member named as its default when empty
	 */
	public IMdxMember[] defaultMembers() {
		final IMdxMember[] d = new IMdxMember[cube.getHierarchyCount()];
		for (int i = 0; i < d.length; i++) {
			final IMdxMember m = cube.getHierarchy(i).getDefaultMember();
			// A hierarchy without a default member gets an EmptyHierarchyMember, so no slot of the
			// context is null. toLocation turns it into its discriminator.
			d[i] = m != null ? m : new EmptyHierarchyMember(cube.getHierarchy(i));
		}
		return d;
	}

	/** @return the current members, by hierarchy ordinal */
	public IMdxMember[] getContext() {
		return context;
	}

	/** Sets the current members, by hierarchy ordinal. */
	public void setContext(IMdxMember[] context) {
		this.context = context;
	}

	/**
	 * @param base members by hierarchy ordinal
	 * @param tuple a tuple
	 * @return a copy of base where the members of the tuple replace those of their hierarchies
	 */
	public static IMdxMember[] override(IMdxMember[] base, ITuple tuple) {
		// The base array is cloned so the live context is never changed. Members land by hierarchy
		// ordinal, so base needs one slot per hierarchy of the cube. With base (m0, m1, m2) and a
		// tuple of one member of ordinal 2, only slot 2 changes.
		final IMdxMember[] r = base.clone();
		for (int i = 0; i < tuple.getHierarchyCount(); i++) {
			r[tuple.getMember(i).getHierarchy().getOrdinal()] = tuple.getMember(i);
		}
		return r;
	}

	//
	// Sets
	//

	/**
	 * Evaluates a set.
	 *
	 * @param e a resolved expression
	 * @return the set
	 * @throws MdxException if the expression is no set or names an unknown member
	 */
	public IIndexedSet evaluateSet(IExpression e) throws MdxException {
		if (e instanceof ResolvedElement) {
			final IMdxOlapElement el = ((ResolvedElement) e).getElement();
			if (el instanceof IMdxNamedSet) {
				// A named set is evaluated again from its formula each time, in the current
				// context.
				return evaluateSet(((IMdxNamedSet) el).getFormula().getExpression());
			}
			if (el instanceof IMdxLevel) {
				return memberSet(((IMdxLevel) el).getHierarchy(), cube.expandPivot(Members.rangeMemberForLevel((IMdxLevel) el)));
			}
			if (el instanceof IMdxHierarchy) {
				return memberSet((IMdxHierarchy) el, hierarchyMembers((IMdxHierarchy) el, false));
			}
			if (el instanceof IMdxDimension) {
				final IMdxHierarchy h = ((IMdxDimension) el).getDefaultHierarchy();
				return memberSet(h, hierarchyMembers(h, false));
			}
			if (el instanceof OlapElementLookup.IUnknownMdxMember) {
				unknownMember((OlapElementLookup.IUnknownMdxMember) el);
				// An ignored unknown member gives an empty set that still carries its hierarchy,
				// so braces around it keep the dimensionality.
				return Sets.emptySet(Sets.dimensionality(((IMdxMember) el).getHierarchy()));
			}
		}
		if (e instanceof FunctionCall) {
			final FunctionCall f = (FunctionCall) e;
			switch (f.getSyntax()) {
			case Braces:
				return union(f.getArguments());
			case Parentheses:
				// One argument in parentheses is only grouping; two or more form a tuple.
				if (f.getArgumentCount() == 1) {
					return evaluateSet(f.getArgument(0));
				}
				return tupleSet(evaluateTuple(f));
			case Infix:
				if (f.is("*")) {
					return crossJoin(Arrays.asList(f.getArgument(0), f.getArgument(1)));
				}
				if (f.is(":")) {
					return range(f);
				}
				break;
			case Function:
				if (f.is("CrossJoin")) {
					return crossJoin(f.getArguments());
				}
				break;
			case Property:
				if (f.is("Members") || f.is("AllMembers")) {
					return membersOf(f.getArgument(0), f.is("AllMembers"));
				}
				if (f.is("Children")) {
					final IMdxMember m = evaluateMember(f.getArgument(0));
					if (m == null) {
						// The member is unknown and ignored: the result is an empty set without
						// hierarchies.
						return Sets.emptySet(Sets.dimensionality());
					}
					// Only fixed members are drilled; a calculated member has no children here.
					return memberSet(m.getHierarchy(), m instanceof IMdxFixedMember
							? cube.expandPivot(Members.quickDrilldown((IMdxFixedMember) m))
							: new ArrayList<IMdxFixedMember>());
				}
				break;
			default:
				break;
			}
		}
		// Anything else names a member or a tuple
		return tupleSet(evaluateTuple(e));
	}

	protected IIndexedSet tupleSet(ITuple t) {
		// A null tuple comes from an ignored unknown member. It gives an empty set with no
		// hierarchies, which union skips.
		if (t == null) {
			return Sets.emptySet(Sets.dimensionality());
		}
		return Sets.singletonSet(t);
	}

	protected void unknownMember(OlapElementLookup.IUnknownMdxMember m) throws MdxException {
		// When unknown members are ignored, callers go on with null or an empty set instead.
		if (!ignoreInvalidMembers) {
			throw new MdxException("The member " + m.getUniqueName() + " does not exist in the cube " + cube.getName());
		}
	}

	/** Members of a hierarchy, level after level under each parent. */
	protected List<IMdxFixedMember> hierarchyMembers(IMdxHierarchy h, boolean withFormulas) {
		final List<IMdxFixedMember> result = new ArrayList<>();
		// AllMembers passes true and reads through cube.expand; Members and bare hierarchies pass
		// false and read through cube.expandPivot.
		for (IMdxFixedMember root : withFormulas ? cube.expand(Members.returnTopMembers(h))
				: cube.expandPivot(Members.returnTopMembers(h))) {
			addWithDescendants(root, withFormulas, result);
		}
		return result;
	}

	protected void addWithDescendants(IMdxFixedMember m, boolean withFormulas, List<IMdxFixedMember> out) {
		out.add(m);
		// Depth first: each member is followed by its whole subtree. Members whose depth reaches
		// the level count of their hierarchy are not drilled.
		if (m.getDepth() < m.getHierarchy().getLevelCount()) {
			final IMdxMember children = Members.quickDrilldown(m);
			for (IMdxFixedMember c : withFormulas ? cube.expand(children) : cube.expandPivot(children)) {
				addWithDescendants(c, withFormulas, out);
			}
		}
	}

	protected IIndexedSet membersOf(IExpression target, boolean withFormulas) throws MdxException {
		if (target instanceof ResolvedElement) {
			final IMdxOlapElement el = ((ResolvedElement) target).getElement();
			if (el instanceof IMdxLevel) {
				final IMdxMember range = Members.rangeMemberForLevel((IMdxLevel) el);
				return memberSet(((IMdxLevel) el).getHierarchy(), withFormulas ? cube.expand(range) : cube.expandPivot(range));
			}
			final IMdxHierarchy h = el instanceof IMdxDimension ? ((IMdxDimension) el).getDefaultHierarchy()
					: el instanceof IMdxHierarchy ? (IMdxHierarchy) el : null;
			if (h != null) {
				return memberSet(h, hierarchyMembers(h, withFormulas));
			}
		}
		// Anything other than a level, a hierarchy or a dimension is refused, including a member
		// or a function call.
		throw new MdxException("Members applies to a hierarchy or a level, not to " + target);
	}

	protected static IIndexedSet memberSet(IMdxHierarchy h, List<? extends IMdxMember> members) {
		final List<ITuple> tuples = new ArrayList<>(members.size());
		for (IMdxMember m : members) {
			tuples.add(new Tuple(m));
		}
		return Sets.createSet(Sets.dimensionality(h), tuples);
	}

	/** {a, b, ...}: the tuples of the sets, in order, duplicates kept. */
	protected IIndexedSet union(List<IExpression> args) throws MdxException {
		IHasDimensionality dim = null;
		final List<ITuple> tuples = new ArrayList<>();
		for (IExpression a : args) {
			// Empty literals inside braces add nothing.
			if (a instanceof Literal && ((Literal) a).isEmpty()) {
				continue;
			}
			final IIndexedSet s = evaluateSet(a);
			// Sets with neither tuples nor hierarchies (from ignored unknown members) neither fix
			// nor check the dimensionality.
			if (s.size() == 0 && s.getHierarchyCount() == 0) {
				continue;
			}
			// The first set with hierarchies fixes the dimensionality. Later sets are checked
			// against it only when they hold tuples, so an empty set on other hierarchies passes.
			if (dim == null || dim.getHierarchyCount() == 0) {
				dim = s;
			} else if (s.size() > 0 && !Sets.sameDimensionality(dim, s)) {
				throw new MdxException("The tuples of the set " + args + " do not have the same hierarchies");
			}
			for (ITuple t : s) {
				tuples.add(t);
			}
		}
		// The dimensionality is copied so the result does not share it with the first contributing
		// set.
		return Sets.createSet(dim == null ? Sets.dimensionality() : copy(dim), tuples);
	}

	protected static IHasDimensionality copy(IHasDimensionality d) {
		final IMdxHierarchy[] h = new IMdxHierarchy[d.getHierarchyCount()];
		for (int i = 0; i < h.length; i++) {
			h[i] = d.getHierarchy(i);
		}
		return Sets.dimensionality(h);
	}

	/** CrossJoin(a, b, ...): every tuple of a followed by every tuple of b ... */
	protected IIndexedSet crossJoin(List<IExpression> args) throws MdxException {
		// Stays null until the first argument is read, so a single-argument CrossJoin returns that
		// set's tuples unchanged.
		List<ITuple> result = null;
		final List<IMdxHierarchy> hierarchies = new ArrayList<>();
		for (IExpression a : args) {
			final IIndexedSet s = evaluateSet(a);
			for (int i = 0; i < s.getHierarchyCount(); i++) {
				// Hierarchies are compared by ordinal across all arguments. A repeated hierarchy
				// is refused even when one of the sets is empty.
				for (IMdxHierarchy h : hierarchies) {
					if (h.getOrdinal() == s.getHierarchy(i).getOrdinal()) {
						throw new MdxException("The hierarchy " + h.getUniqueName() + " appears twice in the CrossJoin of " + args);
					}
				}
				hierarchies.add(s.getHierarchy(i));
			}
			if (result == null) {
				result = new ArrayList<>();
				for (ITuple t : s) {
					result.add(t);
				}
			} else {
				// Capacity is the product of the sizes, for example 3 left tuples by 4 right
				// tuples gives 12. An empty right set still leaves the result empty; max only
				// keeps the capacity above zero.
				final List<ITuple> next = new ArrayList<>(result.size() * Math.max(1, s.size()));
				for (ITuple left : result) {
					for (ITuple right : s) {
						// Left members come first, then right ones, matching the order in which
						// hierarchies were added above.
						final IMdxMember[] m = new IMdxMember[left.getHierarchyCount() + right.getHierarchyCount()];
						for (int i = 0; i < left.getHierarchyCount(); i++) {
							m[i] = left.getMember(i);
						}
						for (int i = 0; i < right.getHierarchyCount(); i++) {
							m[left.getHierarchyCount() + i] = right.getMember(i);
						}
						next.add(new Tuple(m, false));
					}
				}
				result = next;
			}
		}
		// With no arguments the result is an empty set with no hierarchies.
		return Sets.createSet(Sets.dimensionality(hierarchies.toArray(new IMdxHierarchy[0])),
				result == null ? new ArrayList<ITuple>() : result);
	}

	/** a:b, the members of a level from a to b, in the order of the level. */
	protected IIndexedSet range(FunctionCall f) throws MdxException {
		final IMdxMember from = evaluateMember(f.getArgument(0));
		final IMdxMember to = evaluateMember(f.getArgument(1));
		// Both ends unknown and ignored give an empty set without hierarchy. One unknown end gives
		// an empty set on the other end's hierarchy.
		if (from == null && to == null) {
			return Sets.emptySet(Sets.dimensionality());
		}
		if (from == null || to == null) {
			return Sets.emptySet(Sets.dimensionality((from != null ? from : to).getHierarchy()));
		}
		if (!from.getLevel().equals(to.getLevel())) {
			throw new MdxException("The members of the range " + f + " are not on the same level");
		}
		// Positions come from the level list of cube.expand; an end missing from that list gives
		// an empty set.
		final List<IMdxFixedMember> level = cube.expand(Members.rangeMemberForLevel(from.getLevel()));
		int i = level.indexOf(from);
		int j = level.indexOf(to);
		if (i < 0 || j < 0) {
			return Sets.emptySet(Sets.dimensionality(from.getHierarchy()));
		}
		final List<IMdxFixedMember> members = new ArrayList<>();
		// A range written backwards is returned in reverse, for example positions 5:2 give 5, 4,
		// 3, 2.
		if (i <= j) {
			members.addAll(level.subList(i, j + 1));
		} else {
			for (int k = i; k >= j; k--) {
				members.add(level.get(k));
			}
		}
		return memberSet(from.getHierarchy(), members);
	}

	//
	// Members and tuples
	//

	/**
	 * Evaluates a member.
	 *
	 * @param e a resolved expression
	 * @return the member, null for an unknown member that is ignored
	 * @throws MdxException if the expression is no member
	 */
	public IMdxMember evaluateMember(IExpression e) throws MdxException {
		if (e instanceof ResolvedElement) {
			final IMdxOlapElement el = ((ResolvedElement) e).getElement();
			if (el instanceof OlapElementLookup.IUnknownMdxMember) {
				unknownMember((OlapElementLookup.IUnknownMdxMember) el);
				return null;
			}
			if (el instanceof IMdxMember) {
				return (IMdxMember) el;
			}
			if (el instanceof IMdxHierarchy) {
				// A bare hierarchy or dimension stands for its current member in the context.
				return context[((IMdxHierarchy) el).getOrdinal()];
			}
			if (el instanceof IMdxDimension) {
				return context[((IMdxDimension) el).getDefaultHierarchy().getOrdinal()];
			}
		}
		if (e instanceof FunctionCall) {
			final FunctionCall f = (FunctionCall) e;
			if (f.getSyntax() == FunctionCall.Syntax.Parentheses && f.getArgumentCount() == 1) {
				return evaluateMember(f.getArgument(0));
			}
			if (f.getSyntax() == FunctionCall.Syntax.Function && f.is("Members") && f.getArgumentCount() == 1) {
				// The name can be any scalar expression; an empty value becomes the text "null"
				// before parsing.
				final Object name = evaluateScalar(f.getArgument(0));
				final IMdxOlapElement el = OlapElementLookup.get(cube,
						MdxParsingUtils.parseUniqueName(String.valueOf(name)).getParts());
				if (el instanceof IMdxMember) {
					// Goes through evaluateMember again so that a member the lookup reports as
					// unknown follows ignoreInvalidMembers.
					return evaluateMember(new ResolvedElement(el, null));
				}
				throw new MdxException("No member named " + name + " in the cube " + cube.getName());
			}
			if (f.getSyntax() == FunctionCall.Syntax.Property) {
				if (f.is("CurrentMember")) {
					// Inside a calculated member the context holds the cell's coordinates, so
					// CurrentMember returns them.
					return context[hierarchyOf(f.getArgument(0)).getOrdinal()];
				}
				if (f.is("DefaultMember")) {
					// Read from the hierarchy, not the context, and may be null when the hierarchy
					// has no default member.
					return hierarchyOf(f.getArgument(0)).getDefaultMember();
				}
				// The remaining properties need a member; an ignored unknown member passes null
				// on.
				final IMdxMember m = evaluateMember(f.getArgument(0));
				if (m == null) {
					return null;
				}
				if (f.is("Parent")) {
					return m.getParent();
				}
				if (f.is("FirstChild") || f.is("LastChild")) {
					// A calculated member has no children, so FirstChild and LastChild of it are
					// null.
					final List<IMdxFixedMember> c = m instanceof IMdxFixedMember
							? cube.expandPivot(Members.quickDrilldown((IMdxFixedMember) m))
							: new ArrayList<IMdxFixedMember>();
					return c.isEmpty() ? null : c.get(f.is("FirstChild") ? 0 : c.size() - 1);
				}
				if (f.is("PrevMember") || f.is("NextMember")) {
					final List<IMdxFixedMember> level = cube.expand(Members.rangeMemberForLevel(m.getLevel()));
					// The first member has no PrevMember and the last has no NextMember. A member
					// missing from the level list also gives null, because indexOf returns -1.
					final int i = level.indexOf(m) + (f.is("PrevMember") ? -1 : 1);
					return i >= 0 && i < level.size() && level.indexOf(m) >= 0 ? level.get(i) : null;
				}
			}
		}
		throw new MdxException("Not a member: " + e);
	}

	protected IMdxHierarchy hierarchyOf(IExpression e) throws MdxException {
		if (e instanceof ResolvedElement) {
			final IMdxOlapElement el = ((ResolvedElement) e).getElement();
			if (el instanceof IMdxHierarchy) {
				return (IMdxHierarchy) el;
			}
			if (el instanceof IMdxDimension) {
				return ((IMdxDimension) el).getDefaultHierarchy();
			}
			if (el instanceof IMdxLevel) {
				return ((IMdxLevel) el).getHierarchy();
			}
			if (el instanceof IMdxMember) {
				return ((IMdxMember) el).getHierarchy();
			}
		}
		throw new MdxException("Not a hierarchy: " + e);
	}

	/**
	 * Evaluates a tuple.
	 *
	 * @param e a resolved expression: a member or <code>(member, member ...)</code>
	 * @return the tuple, null if one of its members is unknown and ignored
	 * @throws MdxException if the expression is no tuple
	 */
	public ITuple evaluateTuple(IExpression e) throws MdxException {
		if (e instanceof FunctionCall && ((FunctionCall) e).getSyntax() == FunctionCall.Syntax.Parentheses
				&& ((FunctionCall) e).getArgumentCount() > 1) {
			final FunctionCall f = (FunctionCall) e;
			final List<IMdxMember> members = new ArrayList<>();
			// Ordinals from every part, nested tuples included, go into one set, so a hierarchy
			// given twice is caught wherever it appears.
			final Set<Integer> ordinals = new LinkedHashSet<>();
			for (IExpression a : f.getArguments()) {
				final ITuple t = evaluateTuple(a);
				if (t == null) {
					// One ignored unknown member makes the whole tuple null.
					return null;
				}
				for (int i = 0; i < t.getHierarchyCount(); i++) {
					if (!ordinals.add(t.getHierarchy(i).getOrdinal())) {
						throw new MdxException("The hierarchy " + t.getHierarchy(i).getUniqueName() + " appears twice in the tuple " + e);
					}
					members.add(t.getMember(i));
				}
			}
			return new Tuple(members.toArray(new IMdxMember[0]), false);
		}
		final IMdxMember m = evaluateMember(e);
		return m == null ? null : new Tuple(m);
	}

	//
	// Scalars
	//

	/**
	 * Evaluates a value in the current context.
	 *
	 * @param e a resolved expression
	 * @return its value: a Number, a String, a Boolean, or null for an empty value
	 * @throws MdxException if the expression can not be evaluated
	 */
	public Object evaluateScalar(IExpression e) throws MdxException {
		if (e instanceof Literal) {
			final Literal l = (Literal) e;
			// An empty literal is the empty value, null.
			return l.isEmpty() ? null : l.getValue();
		}
		if (e instanceof ResolvedElement) {
			final ITuple t = evaluateTuple(e);
			// A member reference used as a value stands for its cell: the context with that member
			// put in place.
			return t == null ? null : cellValue(override(context, t));
		}
		if (!(e instanceof FunctionCall)) {
			throw new MdxException("Not a value: " + e);
		}
		final FunctionCall f = (FunctionCall) e;
		switch (f.getSyntax()) {
		case Parentheses:
			if (f.getArgumentCount() == 1) {
				return evaluateScalar(f.getArgument(0));
			}
			final ITuple t = evaluateTuple(f);
			return t == null ? null : cellValue(override(context, t));
		case Infix:
			return infix(f);
		case Prefix:
			if (f.is("-")) {
				final Object v = evaluateScalar(f.getArgument(0));
				return v == null ? null : negate(toNumber(v, f));
			}
			if (f.is("NOT")) {
				// toBoolean(null) is false, so NOT of an empty value is true.
				return !toBoolean(evaluateScalar(f.getArgument(0)));
			}
			if (f.is("IS NULL")) {
				// True for an ignored unknown member and for a member expression that finds
				// nothing, such as Parent of a root.
				return evaluateMember(f.getArgument(0)) == null;
			}
			break;
		case Case:
			return caseValue(f);
		case Property:
			return property(f);
		default:
			break;
		}
		// A member expression (CurrentMember, Parent ...) stands for its cell
		final ITuple t = evaluateTuple(f);
		return t == null ? null : cellValue(override(context, t));
	}

	protected Object property(FunctionCall f) throws MdxException {
		if (f.is("Count")) {
			// The set's size, duplicates included.
			return evaluateSet(f.getArgument(0)).size();
		}
		if (f.is("Ordinal")) {
			final IExpression a = f.getArgument(0);
			// A level gives its own ordinal; a member gives the ordinal of its level.
			if (a instanceof ResolvedElement && ((ResolvedElement) a).getElement() instanceof IMdxLevel) {
				return ((IMdxLevel) ((ResolvedElement) a).getElement()).getOrdinal();
			}
			final IMdxMember m = evaluateMember(a);
			return m == null ? null : m.getLevel().getOrdinal();
		}
		if (f.is("Name") || f.is("UniqueName")) {
			final IExpression a = f.getArgument(0);
			// Elements other than members use their own names. Member expressions are evaluated,
			// so CurrentMember.Name works.
			if (a instanceof ResolvedElement && !(((ResolvedElement) a).getElement() instanceof IMdxMember)) {
				final IMdxOlapElement el = ((ResolvedElement) a).getElement();
				return f.is("Name") ? el.getName() : el.getUniqueName();
			}
			final IMdxMember m = evaluateMember(a);
			return m == null ? null : f.is("Name") ? m.getName() : m.getUniqueName();
		}
		if (f.is("Caption")) {
			final IMdxMember m = evaluateMember(f.getArgument(0));
			return m == null ? null : MdxMemberProperties.getProperty("MEMBER_CAPTION").getValue(m);
		}
		if (f.is("Value")) {
			final ITuple t = evaluateTuple(f.getArgument(0));
			return t == null ? null : cellValue(override(context, t));
		}
		// Any other property is read as a member expression and yields its cell.
		final ITuple t = evaluateTuple(f);
		return t == null ? null : cellValue(override(context, t));
	}

	protected Object caseValue(FunctionCall f) throws MdxException {
		final List<IExpression> args = f.getArguments();
		// The arguments are the tested value (an empty literal in the searched form), then
		// WHEN/THEN pairs, then the result when nothing matches. For example, [x, 1, "a", "b"]
		// gives "a" when x equals 1 and "b" otherwise.
		final boolean simple = !(args.get(0) instanceof Literal && ((Literal) args.get(0)).isEmpty());
		final Object tested = simple ? evaluateScalar(args.get(0)) : null;
		for (int i = 1; i + 1 < args.size(); i += 2) {
			final Object w = evaluateScalar(args.get(i));
			// In the simple form an empty tested value matches nothing, not even an empty WHEN.
			if (simple ? compare(tested, w) == 0 && tested != null : toBoolean(w)) {
				return evaluateScalar(args.get(i + 1));
			}
		}
		return evaluateScalar(args.get(args.size() - 1));
	}

	protected Object infix(FunctionCall f) throws MdxException {
		final String op = f.getName().toUpperCase();
		// AND and OR stop early: the right operand is not evaluated once the left decides.
		if ("AND".equals(op)) {
			return toBoolean(evaluateScalar(f.getArgument(0))) && toBoolean(evaluateScalar(f.getArgument(1)));
		}
		if ("OR".equals(op)) {
			return toBoolean(evaluateScalar(f.getArgument(0))) || toBoolean(evaluateScalar(f.getArgument(1)));
		}
		if ("IS".equals(op)) {
			// IS compares members; two ignored unknown members are equal.
			final IMdxMember a = evaluateMember(f.getArgument(0));
			final IMdxMember b = evaluateMember(f.getArgument(1));
			return a == null ? b == null : a.equals(b);
		}
		final Object a = evaluateScalar(f.getArgument(0));
		final Object b = evaluateScalar(f.getArgument(1));
		switch (op) {
		case "XOR":
			return toBoolean(a) ^ toBoolean(b);
		case "||":
			// Empty operands concatenate as empty text.
			return (a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b));
		case "=":
			// = is false whenever either side is empty, and <> is then true. The ordering
			// operators use compare, where empty sorts first, so empty < 1 is true.
			return a != null && b != null && compare(a, b) == 0;
		case "<>":
			return !(a != null && b != null && compare(a, b) == 0);
		case "<":
			return compare(a, b) < 0;
		case ">":
			return compare(a, b) > 0;
		case "<=":
			return compare(a, b) <= 0;
		case ">=":
			return compare(a, b) >= 0;
		default:
			break;
		}
		// A failed cell, returned as an exception, passes through arithmetic unchanged; the left
		// operand is checked first.
		if (a instanceof Throwable) {
			return a;
		}
		if (b instanceof Throwable) {
			return b;
		}
		// + with text on either side concatenates, for example "a" + 1 gives "a1".
		if ("+".equals(op) && (a instanceof String || b instanceof String)) {
			return (a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b));
		}
		// An empty value counts as 0, but empty op empty stays empty
		if (a == null && b == null) {
			return null;
		}
		// An empty operand counts as 0, so 5 + empty gives 5.
		final double x = a == null ? 0 : toNumber(a, f).doubleValue();
		final double y = b == null ? 0 : toNumber(b, f).doubleValue();
		switch (op) {
		case "+":
			return number(x + y, a, b);
		case "-":
			return number(x - y, a, b);
		case "*":
			return number(x * y, a, b);
		case "/":
			// Division always gives a double and never throws: 1 / 0 gives Infinity and 0 / 0
			// gives NaN.
			return x / y;
		default:
			throw new MdxException("Unknown operator " + f.getName() + " in " + f);
		}
	}

	/** Keeps integer results integer when both operands are integers. */
	protected static Number number(double v, Object a, Object b) {
		// Computed in double. The result is turned back to an integer only when both operands are
		// Integer, Long or empty and the value is whole: 2 + 3 gives Integer 5, 2.0 + 3 gives 5.0,
		// and results outside the int range become Long.
		if ((a == null || a instanceof Integer || a instanceof Long) && (b == null || b instanceof Integer || b instanceof Long)
				&& v == Math.rint(v) && Math.abs(v) <= Long.MAX_VALUE) {
			final long l = (long) v;
			return l == (int) l ? (Number) Integer.valueOf((int) l) : (Number) Long.valueOf(l);
		}
		return v;
	}

	protected static Number negate(Number n) {
		if (n instanceof Integer) {
			// Keeps the operand's type: an Integer stays an Integer and a Long stays a Long.
			return -n.intValue();
		}
		if (n instanceof Long) {
			return -n.longValue();
		}
		return -n.doubleValue();
	}

	protected static Number toNumber(Object v, IExpression where) throws MdxException {
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			// true counts as 1 and false as 0.
			return ((Boolean) v) ? 1 : 0;
		}
		if (v instanceof String) {
			try {
				// Numeric text parses as a Double, for example "3" gives 3.0, so it never takes
				// part in the integer result of number.
				return Double.valueOf((String) v);
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		throw new MdxException("Not a number: " + v + " in " + where);
	}

	protected static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		// Any other value is true only for the text "true", in any case.
		return Boolean.parseBoolean(String.valueOf(v));
	}

	/** Compares two values: numbers as numbers, otherwise as strings; empty sorts first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static int compare(Object a, Object b) {
		if (a == null || b == null) {
			// Empty sorts before any value, and two empties are equal.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			// Numbers of different types compare by value, so 2 and 2.0 are equal.
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		// Values of the same Comparable class use their natural order; mixed types compare as
		// text.
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	//
	// Cells
	//

	/**
	 * @param coordinates one member per hierarchy, by ordinal
	 * @return the value of the cell: read from the cube, or computed by the calculated member of
	 *         the highest solve order; a Throwable if its computation failed
	 * @throws MdxException if the cube refuses the query
	 */
	public Object cellValue(IMdxMember[] coordinates) throws MdxException {
		IMdxFormulaMember formula = null;
		int solveOrder = Integer.MIN_VALUE;
		for (IMdxMember m : coordinates) {
			if (m instanceof IMdxFormulaMember) {
				final int so = solveOrder((IMdxFormulaMember) m);
				// The highest SOLVE_ORDER wins. On a tie the earlier coordinate is kept, because
				// only a strictly greater order replaces it.
				if (formula == null || so > solveOrder) {
					formula = (IMdxFormulaMember) m;
					solveOrder = so;
				}
			}
		}
		if (formula != null) {
			// This limit stops a formula from reaching itself, directly or through others. Any
			// nesting of 64 levels is reported the same way.
			if (depth >= MAX_DEPTH) {
				throw new MdxException("The calculated member " + formula.getUniqueName() + " refers to itself");
			}
			final IMdxMember[] saved = context;
			depth++;
			try {
				// The cell's coordinates become the context while the formula runs, and are
				// restored in finally even on failure.
				context = coordinates;
				return evaluateScalar(formula.getFormula().getExpression());
			} catch (MdxException e) {
				// Only the outermost formula turns a failure into a value, the exception object.
				// Nested failures rethrow, so the whole top cell fails, and callers must expect a
				// Throwable as a cell value.
				if (depth > 1) {
					throw e;
				}
				// The failure of one cell is the value of that cell
				return e;
			} finally {
				depth--;
				context = saved;
			}
		}
		final ILocation location = toLocation(coordinates);
		if (location == null) {
			// Coordinates holding a member outside the cube, and no formula, give an empty cell.
			return null;
		}
		// The first coordinate is the measure.
		final String measure = coordinates[0].getName();
		final Map<String, Object> values = cache.get(location);
		if (values != null && values.containsKey(measure)) {
			return values.get(measure);
		}
		// fetch writes every requested location and measure, so the cache entry exists afterwards.
		fetch(java.util.Collections.singleton(location), java.util.Collections.singleton(measure));
		return cache.get(location).get(measure);
	}

	protected static int solveOrder(IMdxFormulaMember m) {
		// Only a numeric literal counts; anything else gives 0. Fractions are cut toward zero, so
		// 2.7 gives 2.
		final IExpression so = m.getProperty("SOLVE_ORDER");
		if (so instanceof Literal && ((Literal) so).getValue() instanceof Number) {
			return ((Number) ((Literal) so).getValue()).intValue();
		}
		return 0;
	}

	/**
	 * @param coordinates one member of the cube per hierarchy (the measure first)
	 * @return the point location of the cell, null if a coordinate is not a member of the cube
	 */
	public static ILocation toLocation(IMdxMember[] coordinates) {
		// The measure is excluded from the path, so the path has one entry fewer than the
		// coordinates.
		if (coordinates.length == 0 || !(coordinates[0] instanceof IMdxPivotMember)) {
			return null;
		}
		final Object[][] path = new Object[coordinates.length - 1][];
		for (int i = 1; i < coordinates.length; i++) {
			if (coordinates[i] instanceof EmptyHierarchyMember) {
				// The discriminator of an EmptyHierarchyMember is the single element of its path.
				path[i - 1] = new Object[] { coordinates[i].getDiscriminator() };
				continue;
			}
			if (!(coordinates[i] instanceof IMdxPivotMember)) {
				return null;
			}
			final IMember m = ((IMdxPivotMember) coordinates[i]).getActivePivotMember();
			// Only axis members have an object path; any other member makes the cell unreadable
			// from the cube.
			if (!(m instanceof IAxisMember)) {
				return null;
			}
			path[i - 1] = ((IAxisMember) m).getObjectPath();
		}
		return new Location(path);
	}

	/**
	 * Reads from the cube, in one query, the cells of those coordinates that are not known yet
	 * and need no calculation.
	 *
	 * @param cells coordinates of cells (one member per hierarchy)
	 * @throws MdxException if the cube refuses the query
	 */
	public void prefetch(Collection<IMdxMember[]> cells) throws MdxException {
		// Linked sets remove duplicates and keep the order in which cells were given.
		final Set<ILocation> locations = new LinkedHashSet<>();
		final Set<String> measures = new LinkedHashSet<>();
		for (IMdxMember[] c : cells) {
			final ILocation l = toLocation(c);
			if (l != null) {
				// Locations and measures are collected separately and the query asks for every
				// location with every measure. It can read more cells than were listed; all of
				// them are cached.
				addIfUnknown(l, c[0].getName(), locations, measures);
			} else if (c.length > 0 && c[0] instanceof IMdxFormulaMember) {
				// A calculated measure on members of the cube: the measures of its formula are read
				// at the same place
				final IMdxMember[] base = c.clone();
				// A new seen set per cell lets each formula be visited once per cell, which also
				// ends cycles.
				for (IMdxPivotMember m : referencedMeasures((IMdxFormulaMember) c[0], new LinkedHashSet<IMdxFormulaMember>())) {
					base[0] = m;
					final ILocation bl = toLocation(base);
					if (bl != null) {
						addIfUnknown(bl, m.getName(), locations, measures);
					}
				}
			}
		}
		if (!locations.isEmpty()) {
			fetch(locations, measures);
		}
	}

	protected void addIfUnknown(ILocation l, String measure, Set<ILocation> locations, Set<String> measures) {
		final Map<String, Object> known = cache.get(l);
		if (known == null || !known.containsKey(measure)) {
			locations.add(l);
			measures.add(measure);
		}
	}

	/** The measures of the cube a calculated measure refers to, through other calculated members too. */
	protected Set<IMdxPivotMember> referencedMeasures(IMdxFormulaMember formula, Set<IMdxFormulaMember> seen) {
		final Set<IMdxPivotMember> result = new LinkedHashSet<>();
		// A formula already visited, or one without an expression, adds nothing.
		if (!seen.add(formula) || formula.getFormula().getExpression() == null) {
			return result;
		}
		formula.getFormula().getExpression().accept(new com.syvirel.pivot.mdx.statement.IExpressionVisitor<Void>() {
			@Override
			public Void visit(Literal literal) {
				return null;
			}

			@Override
			public Void visit(com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier identifier) {
				// Identifiers that are not resolved add no measure.
				return null;
			}

			@Override
			public Void visit(FunctionCall call) {
				for (IExpression a : call.getArguments()) {
					a.accept(this);
				}
				return null;
			}

			@Override
			public Void visit(ResolvedElement element) {
				final IMdxOlapElement el = element.getElement();
				// Only measures are collected; calculated measures are followed into their own
				// formulas.
				if (el instanceof IMdxPivotMember && Members.isMeasure((IMdxMember) el)) {
					result.add((IMdxPivotMember) el);
				} else if (el instanceof IMdxFormulaMember && Members.isMeasure((IMdxMember) el)) {
					result.addAll(referencedMeasures((IMdxFormulaMember) el, seen));
				}
				return null;
			}
		});
		return result;
	}

	protected void fetch(Collection<ILocation> locations, Collection<String> measures) throws MdxException {
		final ICellSet cells = retriever.retrieve(locations, measures);
		for (ILocation l : locations) {
			// Every requested location and measure is written, with null when the cell is absent
			// or no cell set came back, so later reads use the cache.
			final Map<String, Object> values = cache.computeIfAbsent(l, k -> new HashMap<>());
			for (String m : measures) {
				values.put(m, cells == null ? null : cells.getCellValue(l, m));
			}
		}
	}

	/**
	 * @param set a set
	 * @return its tuples
	 */
	public static List<ITuple> tuples(IRandomAccessSet set) {
		// Tuples are copied in the set's iteration order.
		final List<ITuple> l = new ArrayList<>(set.size());
		for (ITuple t : set) {
			l.add(t);
		}
		return l;
	}

}
