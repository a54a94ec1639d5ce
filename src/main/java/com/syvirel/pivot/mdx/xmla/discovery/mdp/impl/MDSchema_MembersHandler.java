/*
 * Answers an MDSCHEMA_MEMBERS discovery by writing one rowset row per selected cube member, with
 * the whole walk running inside ActivePivotSyncUtils.activePivotSyncExec for the cube's version.
 * When MEMBER_UNIQUE_NAME is restricted, each name is parsed and resolved, and the member or the
 * members picked by the TREE_OP bitmask are written. Otherwise every allowed level of every
 * allowed hierarchy is expanded and all of its members are written. A values map holds the shared
 * columns: catalog, cube, dimension, hierarchy and level. lookupAndOutput overwrites the level
 * columns in that map for other levels and then restores them, while output filters each member,
 * writes its row and records the row index in track.
 */
package com.syvirel.pivot.mdx.xmla.discovery.mdp.impl;

import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.CATALOG_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.CHILDREN_CARDINALITY;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.CUBE_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.DIMENSION_UNIQUE_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.EXPRESSION;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.HIERARCHY_UNIQUE_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.LEVEL_NUMBER;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.LEVEL_UNIQUE_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.MEMBER_CAPTION;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.MEMBER_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.MEMBER_ORDINAL;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.MEMBER_TYPE;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.MEMBER_UNIQUE_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.PARENT_COUNT;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.PARENT_LEVEL;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.PARENT_UNIQUE_NAME;
import static com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_MembersDefinition.TREE_OP;
import static com.syvirel.pivot.mdx.impl.MdxUtil.dimensionUniqueName;
import static com.syvirel.pivot.mdx.impl.MdxUtil.hierarchyUniqueName;
import static com.syvirel.pivot.mdx.impl.MdxUtil.levelUniqueName;

import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils.ANoArgAction;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.impl.OlapElementLookup;
import com.syvirel.pivot.mdx.impl.OlapElementLookup.IUnknownMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implementation of the MDSchema_Members Discovery request.
 */
public class MDSchema_MembersHandler extends APivotDiscoveryHandler {

	private static final long serialVersionUID = -5549565982379363515L;

	/**
	 * Tree operations are bits that combine in one TREE_OP value; e.g. 0x8|0x1 = 9 asks for the
	 * member itself plus its children.
	 */
	public static final int MDTREEOP_ANCESTORS = 0x20;

	public static final int MDTREEOP_CHILDREN = 0x1;

	public static final int MDTREEOP_SIBLINGS = 0x2;

	public static final int MDTREEOP_PARENT = 0x4;

	public static final int MDTREEOP_SELF = 0x8;

	public static final int MDTREEOP_DESCENDANTS = 0x10;

	/**
	 * Codes written to the MEMBER_TYPE column; output picks formula, measure, all or regular for
	 * each member.
	 */
	public static final int MDMEMBER_TYPE_REGULAR = 0x1;

	public static final int MDMEMBER_TYPE_ALL = 0x2;

	public static final int MDMEMBER_TYPE_MEASURE = 0x3;

	public static final int MDMEMBER_TYPE_FORMULA = 0x4;

	public static final int MDMEMBER_TYPE_UNKNOWN = 0x0;

	/**
	 * The measures hierarchy is reported under this fixed level name and ordinal instead of by
	 * walking its levels.
	 */
	private static final String MEASURE_LEVEL_UNIQUE_NAME = "[Measures].[Measures]";

	private static final int MEASURE_LEVEL_ORDINAL = 0;

	/**
	 * Every row written is recorded in track by its writer row index; the caller receives nothing
	 * else back.
	 */
	@Override
	protected void fillRowSet(final IDiscovery request,
			final IRowWriter rowWriter, final RestrictionHelper restrictionHelper,
			ICatalog catalog, final IMdxCube cube, final TIntArrayList track) {

		try {
			ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ANoArgAction() {
				@Override
				public void execute(IActivePivotSession session) throws QuartetException {
					// With explicit unique names, the dimension, hierarchy and level restrictions
					// are not consulted on this path; only MEMBER_NAME and MEMBER_TYPE, checked in
					// output, still filter rows.
					if (restrictionHelper.getRestriction(MEMBER_UNIQUE_NAME) != null) {
						for (Object restriction : restrictionHelper.getRestriction(MEMBER_UNIQUE_NAME)) {
							// Checked once per requested name, so a long name list can be
							// interrupted between names.
							InterruptionUtil.checkInterruption();
							// A name that does not parse aborts the whole request rather than
							// being skipped.
							ICompoundIdentifier id = MdxParsingUtils.parseUniqueName(restriction.toString());
							if (id == null) {
								throw new IllegalStateException("Unsupported restriction: " + restriction.toString());
							}
							// A fresh map per requested name keeps level columns from the previous
							// name out of this one's rows.
							Map<IRowsetColumn, Object> values = new HashMap<IRowsetColumn, Object>();
							values.put(CATALOG_NAME, catalog.getId());
							values.put(CUBE_NAME, cube.getName());
							// The lookup can yield a member, an unknown-member placeholder, null,
							// or another element kind; only members produce rows, and unknown
							// members produce nothing.
							IMdxOlapElement olapElement = OlapElementLookup.get(cube, id.getParts());
							if (olapElement instanceof IMdxMember) {
								IMdxMember mdxMember =  (IMdxMember) olapElement;
								if (mdxMember instanceof IUnknownMdxMember) {
									// Unknown, skip it
								} else {
									// The cast relies on every known member returned by the lookup
									// being a fixed member.
									IMdxFixedMember member = (IMdxFixedMember) mdxMember;
									IMdxHierarchy hierarchy = member.getHierarchy();
									IMdxDimension dimension = member.getHierarchy().getDimension();
									String dimUName = dimensionUniqueName(dimension);
									String hierUName = hierarchyUniqueName(hierarchy);
									IMdxLevel level = member.getLevel();
									values.put(LEVEL_NUMBER, level.getOrdinal());
									values.put(LEVEL_UNIQUE_NAME, levelUniqueName(level));
									values.put(DIMENSION_UNIQUE_NAME, dimUName);
									values.put(HIERARCHY_UNIQUE_NAME, hierUName);
									values.put(MEMBER_ORDINAL, 0);//TODO define the ordinal
									// Each TREE_OP value is applied on its own, so two values that
									// select the same member write it twice; a value that is not
									// an Integer fails the cast.
									if (restrictionHelper.getRestriction(TREE_OP) != null) {
										for (Object treeOpO : restrictionHelper.getRestriction(TREE_OP)) {
											int treeOp = (Integer) treeOpO;
											lookupAndOutput(values, member, treeOp, rowWriter,
													restrictionHelper, track);
										}
									} else {
										// With no TREE_OP, only the named member itself is
										// written.
										output(values, member, rowWriter, restrictionHelper, track);
									}
								}
							} else {
								// Not a member? We might be requesting a dimension, apparently.
								if (null == olapElement && id.getParts().size() == 2) {
									// [Dim].[Dim] paths are not supported, skip them
									continue;
								}
								// Something else; malformed path
								throw new QuartetRuntimeException(
										"Malformed path, this discovery is incorrect: " + restriction.toString());
							}
						}
					} else {
						// One map is reused across all hierarchies and levels; the four
						// level-describing columns are overwritten right before each output call,
						// so no earlier level's values reach a row.
						Map<IRowsetColumn, Object> values = new HashMap<IRowsetColumn, Object>();
						values.put(CATALOG_NAME, catalog.getId());
						values.put(CUBE_NAME, cube.getName());
						int hierCount = cube.getHierarchyCount();
						for (int i = 0; i < hierCount; i++) {
							IMdxHierarchy hier = cube.getHierarchy(i);
							String dimUName = dimensionUniqueName(hier.getDimension());
							String hierUName = hierarchyUniqueName(hier);
							// A hierarchy must pass both the dimension and the hierarchy
							// restriction before any of its levels are considered.
							if (restrictionHelper.isAllowed(DIMENSION_UNIQUE_NAME, dimUName)
									&& restrictionHelper.isAllowed(HIERARCHY_UNIQUE_NAME, hierUName)) {
								if (!MdxUtil.isMeasureHierarchy(hier)) {
									int levelCount = hier.getLevelCount();
									for (int j = 0; j < levelCount; j++) {
										IMdxLevel l = hier.getLevel(j);
										// This path derives the level name from the level info
										// through PivotXmlaUtil, while the named-member path uses
										// MdxUtil.levelUniqueName.
										String levelUName = PivotXmlaUtil.uniqueName(l.getLevelInfo());
										if (restrictionHelper.isAllowed(LEVEL_UNIQUE_NAME, levelUName)
												&& restrictionHelper.isAllowed(LEVEL_NUMBER, l.getOrdinal())) {
											values.put(DIMENSION_UNIQUE_NAME, dimUName);
											values.put(HIERARCHY_UNIQUE_NAME, hierUName);
											values.put(LEVEL_UNIQUE_NAME, levelUName);
											values.put(LEVEL_NUMBER, l.getOrdinal());
											// The range member stands for the whole level, and
											// cube.expand turns it into the concrete member list
											// written below.
											IMdxMember range = Members.rangeMemberForLevel(l);
											output(values, cube.expand(range), rowWriter, 
													restrictionHelper, track);
										}
									}
								} else {
									// the same as before for the Measures level
									if (restrictionHelper.isAllowed(LEVEL_UNIQUE_NAME, MEASURE_LEVEL_UNIQUE_NAME)
											&& restrictionHelper.isAllowed(LEVEL_NUMBER, MEASURE_LEVEL_ORDINAL)) {
										values.put(DIMENSION_UNIQUE_NAME, dimUName);
										values.put(HIERARCHY_UNIQUE_NAME, hierUName);
										values.put(LEVEL_UNIQUE_NAME, MEASURE_LEVEL_UNIQUE_NAME);
										values.put(LEVEL_NUMBER, MEASURE_LEVEL_ORDINAL);
										// Measures come from retrieveMeasures rather than a level
										// expansion; measures that are not visible are dropped
										// later, in output.
										output(values, cube.retrieveMeasures(false, true, true), rowWriter,
												restrictionHelper, track);
									}
								}
							}
						}
					}
				}

				// Adds the request text to the action's string form.
				@Override
				public String toString() {
					return super.toString() + ": " + String.valueOf(request);
				}
			}, null);
		} catch (QuartetException e) {
			// Checked failures from the synchronized run are rethrown unchecked, because this
			// override declares no checked exceptions.
			throw new QuartetRuntimeException(e);
		}
	}
	
	/**
	 * Only the overload that takes a track list is supported; this one always throws.
	 */
	@Override
	protected void fillRowSet(IDiscovery request, IRowWriter rowWriter,
			RestrictionHelper restrictionHelper, ICatalog catalog, IMdxCube cube) {
		throw new IllegalStateException();
	}
	
	/** output the members related to the given member according to the tree operation */
	protected void lookupAndOutput(final Map<IRowsetColumn, Object> values, 
			final IMdxFixedMember member, int treeOp, IRowWriter rowWriter, 
			RestrictionHelper restrHelper, TIntArrayList track) throws QuartetException {
		// Each flag is tested on its own, in the order self, siblings, children or descendants,
		// then ancestors or parent; e.g. 0x8|0x2|0x1 = 11 writes the member, then its siblings,
		// then its children.
		if ((treeOp & MDTREEOP_SELF) == MDTREEOP_SELF) {
			output(values, member, rowWriter, restrHelper, track);
		}
		// get the siblings
		if ((treeOp & MDTREEOP_SIBLINGS) == MDTREEOP_SIBLINGS) {
			IMdxMember mdxMem;
			// A member with no parent is a top member, so its siblings are the hierarchy's top
			// members.
			if (member.getParent() == null) {
				mdxMem = Members.returnTopMembers(member.getHierarchy());
			} else {
				mdxMem = Members.quickDrilldown(member.getParent());
			}
			for (IMdxFixedMember  sibling : member.getHierarchy().getCube().expandPivot(mdxMem)) {
				// The member itself is left out; siblings share its level, so the current level
				// columns still apply.
				if (!sibling.equals(member)) {
					output(values, sibling, rowWriter, restrHelper, track);
				}
			}
		}
		// recursive?
		if ((treeOp & MDTREEOP_DESCENDANTS) == MDTREEOP_DESCENDANTS
				|| (treeOp & MDTREEOP_CHILDREN) == MDTREEOP_CHILDREN) {
			// For a member on the last level this return leaves the whole method, so the ancestor
			// and parent steps below do not run either; e.g. with 3 levels, a member at ordinal 2
			// gives 3 == 2+1.
			if (member.getHierarchy().getLevelCount() == member.getLevel().getOrdinal() + 1) {
				// no children, don't bother
				return;
			}
			IMdxHierarchy h = member.getHierarchy();
			// An empty or null child list leaves values untouched and writes nothing here.
			List<IMdxFixedMember> children = h.getCube().expand(Members.quickDrilldown(member));
			if (children != null && !children.isEmpty()) {
				// values that will need to be restored
				final Object currentLevelUniqueName = values.get(LEVEL_UNIQUE_NAME);
				final Object currentLevelNumber = values.get(LEVEL_NUMBER);
				// update values with children level
				IMdxLevel nextLevel = h.getLevel(member.getLevel().getOrdinal()+1);
				values.put(LEVEL_UNIQUE_NAME, levelUniqueName(nextLevel));
				values.put(LEVEL_NUMBER, nextLevel.getOrdinal());
				// Descendants recurse with DESCENDANTS|SELF, so each child is written before its
				// own subtree, depth first; each recursion sets and restores the level columns one
				// level deeper, e.g. children with ordinal 1, then grandchildren with ordinal 2.
				if ((treeOp & MDTREEOP_DESCENDANTS) == MDTREEOP_DESCENDANTS) {
					// check for descendants
					for (IMdxFixedMember child : children) {
						lookupAndOutput(values, child, MDTREEOP_DESCENDANTS | MDTREEOP_SELF, rowWriter, restrHelper, track);
					}
				} else {
					// check only on children
					for (IMdxFixedMember child : children) {
						output(values, child, rowWriter, restrHelper, track);
					}
				}
				// recover the initial values
				values.put(LEVEL_UNIQUE_NAME, currentLevelUniqueName);
				values.put(LEVEL_NUMBER, currentLevelNumber);
			}
		}
		// get the ancestors
		if ((treeOp & MDTREEOP_ANCESTORS) == MDTREEOP_ANCESTORS) {
			// Depth 1 is a top member with nothing above it; this return also ends the method.
			if (member.getDepth() == 1) {
				// top member, don't bother
				return;
			}
			// values that will need to be restored
			final Object currentLevelUniqueName = values.get(LEVEL_UNIQUE_NAME);
			// Saved so the member's own level columns are back in place for the caller after the
			// ancestors are written.
			final Object currentLevelNumber = values.get(LEVEL_NUMBER);
			// walk through the path
			List<IMdxFixedMember> path = Members.memberPath(member);
			for (int i = 0; i < path.size() - 1; i++) {
				IMdxFixedMember ancestor = path.get(i);
				values.put(LEVEL_UNIQUE_NAME, PivotXmlaUtil.uniqueName(ancestor.getLevel().getLevelInfo()));
				values.put(LEVEL_NUMBER, ancestor.getLevel().getOrdinal());
				output(values, ancestor, rowWriter, restrHelper, track);
			}
			// recover the initial values
			values.put(LEVEL_UNIQUE_NAME, currentLevelUniqueName);
			values.put(LEVEL_NUMBER, currentLevelNumber);
		} else if ((treeOp & MDTREEOP_PARENT) == MDTREEOP_PARENT) {
			// Top members have no parent, so nothing is written for them.
			if (null != member.getParent()) {
				// values that will need to be restored
				final Object currentLevelUniqueName = values.get(LEVEL_UNIQUE_NAME);
				final Object currentLevelNumber = values.get(LEVEL_NUMBER);
				// check for the parent only
				IMdxLevel level = member.getParent().getLevel();
				values.put(LEVEL_UNIQUE_NAME, PivotXmlaUtil.uniqueName(level.getLevelInfo()));
				values.put(LEVEL_NUMBER, level.getOrdinal());
				output(values, member.getParent(), rowWriter, restrHelper, track);
				// recover the initial values
				values.put(LEVEL_UNIQUE_NAME, currentLevelUniqueName);
				values.put(LEVEL_NUMBER, currentLevelNumber);
			}
		}
	}

	/** walk through the members and write them */
	protected void output(final Map<IRowsetColumn, Object> values, 
			final Collection<? extends IMdxFixedMember> members, 
			IRowWriter rowWriter, RestrictionHelper restrHelper, TIntArrayList track) throws QuartetException {
		// Members are written in the collection's order, and that order becomes the row order.
		for (IMdxFixedMember m : members) {
			output(values, m, rowWriter, restrHelper, track);
		}
	}

	/** prepare the member to be written out */
	protected void output(final Map<IRowsetColumn, Object> values, 
			final IMdxFixedMember member, 
			IRowWriter rowWriter, RestrictionHelper restrHelper, TIntArrayList track) throws QuartetException {
		int childrenCard;
		int parentCount;
		int parentLevel;
		String uname;
		String puname;
		int type;
		// Verify if the member is allowed
		if (restrHelper.isAllowed(MEMBER_NAME, member.getName())) {
			// Calculated is tested first, so a calculated measure is typed as a formula; formula
			// and measure members report 0 children without asking the cube.
			if (member.isCalculated()) {
				type = MDMEMBER_TYPE_FORMULA;
				childrenCard = 0;
			} else if (Members.isMeasure(member)) {
				type = MDMEMBER_TYPE_MEASURE;
				childrenCard = 0;
			} else {
				// Only regular and All members ask the cube for their child count.
				childrenCard = member.getHierarchy().getCube().getChildrenCount(member);
				if (Members.isAll(member)) {
					type = MDMEMBER_TYPE_ALL;
				} else {
					type = MDMEMBER_TYPE_REGULAR;
				}
			}
			// Measures that are not visible are dropped, while members of other hierarchies are
			// written whatever their visibility.
			if (!Members.isMeasure(member) || PivotXmlaUtil.isVisible(member)) {
				// OK
			} else {
				return;
			}
			uname = Members.uniqueName(member);
			// The parent level is the depth minus one; e.g. a depth-3 member writes PARENT_LEVEL
			// 2, PARENT_COUNT 1 and its parent's unique name, while a depth-1 member writes 0, 0
			// and no parent name.
			if (member.getDepth() > 1) {
				parentLevel = member.getDepth() - 1;
				parentCount = 1;
				puname = Members.uniqueName(member.getParent());
			} else {
				parentLevel = 0;
				parentCount = 0;
				puname = null;
			}
			// The MEMBER_TYPE restriction is checked only after the type has been worked out
			// above.
			if (restrHelper.isAllowed(MEMBER_TYPE, type)) {
				// The shared columns go in first and the member's own columns after them; a null
				// map writes only the member columns.
				if (values != null) {
					for (Entry<IRowsetColumn, Object> value : values.entrySet()) {
						rowWriter.write(value.getKey(), value.getValue());
					}
				}
				rowWriter.write(MEMBER_NAME, member.getName());
				rowWriter.write(MEMBER_UNIQUE_NAME, uname);
				rowWriter.write(MEMBER_TYPE, type);
				if (type == MDMEMBER_TYPE_FORMULA) {
					// The expression comes from the member's "qfs_statement" property; the cast
					// relies on every calculated member being an IMdxFormulaMember.
					rowWriter.write(EXPRESSION, ((IMdxFormulaMember) member).getProperty("qfs_statement"));
				}
				rowWriter.write(MEMBER_CAPTION, PivotXmlaUtil.getCaption(member));
				rowWriter.write(CHILDREN_CARDINALITY, childrenCard);
				rowWriter.write(PARENT_LEVEL, parentLevel);
				rowWriter.write(PARENT_COUNT, parentCount);
				if (null != puname) {
					rowWriter.write(PARENT_UNIQUE_NAME, puname);
				}
				// The row index is recorded before next() moves the writer on to a new row.
				track.add(rowWriter.currentRow());
				rowWriter.next();
			}
		}
	}

	@Override
	public String getType() {
		// Rowset name this handler answers to.
		return "MDSCHEMA_MEMBERS";
	}

}
