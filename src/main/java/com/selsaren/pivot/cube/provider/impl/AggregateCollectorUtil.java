package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.pivot.cube.provider.jit.impl.LocationExpanderFactory;
import com.selsaren.trove.QIntList;
import com.selsaren.trove.impl.QIntSet;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static helper class for aggregate collection.
 *
 *
 */
public class AggregateCollectorUtil {

	/**
	 * Private constructor.
	 */
	private AggregateCollectorUtil() {}
	
	/**
	 * Create a {@link ILocationExpanderFactory} based on the members of the impacted points.
	 *
	 * @return a new instance of {@link ILocationExpanderFactory} based on the impacted members of each standard level.
	 */
	public static ILocationExpanderFactory createLocationExpanderFactory(IHierarchicalMapping mapping, IPointList pointIndex, QIntList impactedPoints) {

		// With no impacted points, every standard level maps to an empty member set.
		final int numImpactedPoints = impactedPoints.size();

		final int numStdCoords = mapping.getStandardCoordinateCount();
		// Keyed by level path. Two coordinates with the same path would overwrite each other.
		final Map<String, Set<Object>> impactedMembersPerLevel = new HashMap<>(numStdCoords);

		// Only standard coordinates are scanned. Analysis coordinates get no entry.
		for (int c = 0; c < numStdCoords; ++c) {

			final int hierIdx = mapping.getHierarchyIndex(c);
			final int lvlIdx = mapping.getLevelIndex(c);

			final ILevelInfo levelInfo = mapping.getLevels(hierIdx).get(lvlIdx);
			final String levelPath = HierarchiesUtil.extractLevelPath(levelInfo);

			// Read all impacted coordinates for that level
			final TIntSet impactedCoords = new QIntSet(-1);
			// Every impacted point is read once per level, so the cost is levels times points.
			// Example: 4 levels and 1,000 points give 4,000 reads.
			for (int p = 0; p < numImpactedPoints; p++) {
				// The int set removes duplicate coordinates, so each distinct coordinate is looked
				// up in the dictionary once.
				impactedCoords.add(pointIndex.readCoordinate(impactedPoints.getQuick(p), c));
			}

			// Convert the impacted coordinates into the members of that level
			final IDictionary<?> dic = mapping.getDictionaries()[c];
			final Set<Object> impactedMembers = new HashSet<>(impactedCoords.size());
			impactedCoords.forEach(new TIntProcedure() {

				public boolean execute(int value) {
					// The dictionary turns the coordinate back into its member object.
					impactedMembers.add(dic.read(value));
					// Returning true keeps the Trove iteration going. Returning false would stop
					// it early.
					return true;
				}
			});

			impactedMembersPerLevel.put(levelPath, impactedMembers);
		}

		return new LocationExpanderFactory(impactedMembersPerLevel);
	}
}
