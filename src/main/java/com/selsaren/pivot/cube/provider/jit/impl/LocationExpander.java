package com.selsaren.pivot.cube.provider.jit.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpander;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expander for locations written during the last update. <br>
 * When locations are written in a sparse cube, only the coordinates of the updated points at the
 * matching level are set and the upper level coordinates are set to null. <br>
 * The purpose of this expander is to expand all the invalid upper locations of the updated wildcard locations.
 */
public class LocationExpander implements ILocationExpander {

	/** The list of hierarchies */
	protected final List<? extends IHierarchy> hierarchies;

	/** The impacted members per level */
	protected final Set<Object>[][] impactedMembersPerLevel;

	/**
	 * Constructor
	 * 
	 * @param hierarchies The list of hierarchies
	 * @param impactedMembersPerLevel The impacted members per level
	 */
	public LocationExpander(List<? extends IHierarchy> hierarchies, Map<String, Set<Object>> impactedMembersPerLevel) {
		this.hierarchies = hierarchies;

		final int numHierarchies = hierarchies.size();
		// The first entry of the hierarchy list gets no row, so row h describes hierarchies.get(h
		// + 1). An empty hierarchy list gives a negative array size here.
		this.impactedMembersPerLevel = new Set[numHierarchies - 1][];
		for (int h = 0; h < numHierarchies - 1; h++) {
			IHierarchy hier = hierarchies.get(h + 1);

			List<? extends ILevel> levels = hier.getLevels();
			int numLevels = levels.size();
			this.impactedMembersPerLevel[h] = new Set[numLevels];
			for (int l = 0; l < numLevels; l++) {
				ILevelInfo levelInfo = levels.get(l).getLevelInfo();
				final String levelPath = HierarchiesUtil.extractLevelPath(levelInfo);
				// This is null when no impacted members are recorded for the level path. expand
				// then falls back to all members of that level.
				this.impactedMembersPerLevel[h][l] = impactedMembersPerLevel.get(levelPath);
			}
		}
	}

	@Override
	public Set<ILocation> expand(ILocation location) {
		// A location without wildcards is returned as it is.
		if (!LocationUtil.hasWildcard(location)) {
			// When no wildcard coordinates are found, just return this exact location
			return Collections.singleton(location);
		} else {
			final ILocationPattern pattern = createWildcardPattern(location);
			final int numExpressedCoords = pattern.getPatternCount();
			// Pattern hierarchy indices follow the location numbering, hence the + 1 when reading
			// the hierarchy list.
			final Object[] expressedCoords = new Object[pattern.getPatternCount()];

			// Copy/Convert expressed coordinates
			for (int c = 0; c < numExpressedCoords; c++) {
				final int hierIdx = pattern.getHierarchy(c);
				final int lvlIdx = pattern.getLevel(c);
				final Set<Object> impactedMembers = this.impactedMembersPerLevel[hierIdx][lvlIdx];
				if (impactedMembers != null) {
					// The set itself becomes the coordinate, and a collection coordinate stands
					// for all its members.
					expressedCoords[c] = impactedMembers;
				} else {
					IAxisHierarchy hier = (IAxisHierarchy) this.hierarchies.get(hierIdx + 1);
					expressedCoords[c] = extractMembersDiscriminators(hier, lvlIdx);
				}
			}

			// Exactly one location is always returned, with each wildcard replaced by a set of
			// members.
			final ILocation expandedLocation = pattern.generate(expressedCoords);
			return Collections.singleton(expandedLocation);
		}
	}

	/**
	 * Create the wildcard pattern matching the given location
	 * 
	 * @param location The location to match
	 * @return The wildcard pattern
	 */
	protected ILocationPattern createWildcardPattern(ILocation location) {
		// Build the boolean pattern
		final int numHierarchies = location.getHierarchyCount();
		boolean[][] pattern = new boolean[numHierarchies][];
		for (int h = 0; h < numHierarchies; h++) {
			int depth = location.getLevelDepth(h);
			pattern[h] = new boolean[depth];
			for (int l = 0; l < depth; l++) {
				if (location.getCoordinate(h, l) == null) {
					// Only null coordinates are marked as wildcards, while collection coordinates
					// are kept.
					pattern[h][l] = true;
				}
			}
		}

		return location.createPattern(pattern);
	}

	/**
	 * Extract all member's discriminators belonging to the given hierarchy and its specific level
	 * 
	 * @param hierarchy The hierarchy
	 * @param level The level
	 * @return The discriminators of all level's member
	 */
	protected Set<Object> extractMembersDiscriminators(IAxisHierarchy hierarchy, int level) {
		// Retrieve all members from the hierarchy
		List<? extends IAxisMember> members = hierarchy.retrieveMembers(level);

		// Duplicate discriminators collapse in the set.
		Set<Object> discriminators = new HashSet<Object>(members.size());
		for (IAxisMember member : members) {
			discriminators.add(member.getDiscriminator());
		}

		return discriminators;
	}
}
