package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bitmap sub-cube filter for the frequent case where the granted members of a hierarchy all lie
 * on its first level (the level right below the All level when there is one), and that level is
 * a standard level of the provider.
 * <p>
 * Each granted member then becomes a pattern that fixes only the coordinate of that level, and a
 * point is evaluated by a single look-up of its coordinate in the set of granted dictionary
 * positions, instead of walking the filter tree.
 * <p>
 * Granted members that are not (yet) in the dictionary of the level cannot match any point: they
 * are left out of the patterns.
 */
public class FirstLevelBitmapSubCubeFilterNode extends BitmapSubCubeFilterNode {

	/** Index of the coordinate of the filtered level in the points of the provider */
	protected final int coordinate;

	/** True when some path stops above the first level, so every member is granted */
	protected final boolean acceptAll;

	/** Dictionary positions of the granted members of the first level */
	protected final TIntHashSet allowedPositions;

	/**
	 * Constructor.
	 *
	 * @param rootNode the root of the filter tree, whose paths go at most one level below the All
	 *        level (or through the first level when the hierarchy has no All level)
	 */
	public FirstLevelBitmapSubCubeFilterNode(SubCubeFilterNode rootNode) {
		super(rootNode);
		final IHierarchicalMapping mapping = rootNode.getHierarchicalMapping();
		final int hierarchy = rootNode.getHierarchyIndex() + 1; // +1 skips the measure hierarchy
		this.coordinate = mapping.getCoordinate(hierarchy, firstLevel(rootNode));

		// The patterns were computed by the parent constructor: a null pattern encodes "accept all".
		boolean all = false;
		final TIntHashSet positions = new TIntHashSet();
		// The patterns may be empty when no granted member is in the dictionary. Then acceptAll
		// stays false and the set is empty, so evaluate rejects every point.
		for (int[] pattern : this.patterns) {
			if (pattern == null) {
				all = true;
			} else {
				// Each pattern built by getPatterns fixes only this coordinate, so that coordinate
				// alone identifies the granted member.
				positions.add(pattern[coordinate]);
			}
		}
		this.acceptAll = all;
		this.allowedPositions = positions;
	}

	/**
	 * @param rootNode the root of a filter tree
	 * @return the index of the first level of the filtered hierarchy: 1 when it has an All level,
	 *         0 otherwise
	 */
	protected static int firstLevel(SubCubeFilterNode rootNode) {
		return rootNode.getHierarchicalMapping().hierarchyHasAll(rootNode.getHierarchyIndex() + 1) ? 1 : 0;
	}

	@Override
	protected int[][] getPatterns() {
		// Called from the parent constructor: only the root node is available.
		final SubCubeFilterNode root = this.rootNode;
		if (root.nbFiltered() < 1) {
			return new int[1][]; // accept all
		}
		final IHierarchicalMapping mapping = root.getHierarchicalMapping();
		final int hierarchy = root.getHierarchyIndex() + 1;
		final int firstLevel = firstLevel(root);
		final int coord = mapping.getCoordinate(hierarchy, firstLevel);
		final ILevelInfo levelInfo = (ILevelInfo) mapping.getLevels(hierarchy).get(firstLevel);
		if (!levelInfo.getClassificationType().canBeInProvider()) {
			return new int[1][]; // the level is not filtered by the provider
		}

		// Collect the nodes of the first level: below the All member, or right below the root.
		final List<Object> members = new ArrayList<>();
		final boolean[] acceptAll = new boolean[1];
		root.allowedValuesChildren.forEachEntry((discriminator, child) -> {
			// Without an All level, the children of the root are the first-level members
			// themselves.
			if (firstLevel == 0) {
				members.add(discriminator);
			} else if (child.nbFiltered() == -1) {
				// The path stops at the All member: everything below it is granted
				acceptAll[0] = true;
				// Returning false stops the walk: once one path ends at the All member, the other
				// members need not be collected.
				return false;
			} else {
				child.allowedValuesChildren.forEachEntry((member, leaf) -> {
					members.add(member);
					return true;
				});
			}
			return true;
		});
		if (acceptAll[0]) {
			return new int[1][];
		}

		final int[] template = new int[mapping.getStandardCoordinateCount()];
		Arrays.fill(template, -1);
		final List<int[]> patterns = new ArrayList<>(members.size());
		for (Object member : members) {
			final int position = mapping.getDictionaries()[coord].getPosition(member);
			if (position >= 0) {
				// Each pattern gets its own copy of the template, which stays all -1.
				final int[] pattern = template.clone();
				pattern[coord] = position;
				patterns.add(pattern);
			}
		}
		// This may be an empty array, in which case subCubeFilter returns null.
		return patterns.toArray(new int[patterns.size()][]);
	}

	@Override
	public boolean evaluate(int[] point) {
		if (rootNode.nbFiltered() < 1) {
			// Same answer as the root of the filter tree
			return false;
		}
		// The point must be longer than coordinate, or the look-up throws.
		return acceptAll || allowedPositions.contains(point[coordinate]);
	}

}
