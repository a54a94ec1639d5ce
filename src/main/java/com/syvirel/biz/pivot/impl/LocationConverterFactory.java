package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocationConverter;
import com.syvirel.biz.pivot.ILocationConverterFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Indexes every level under three keys: level@hierarchy@dimension, level@hierarchy and the bare
 * level name.
 */
public class LocationConverterFactory implements ILocationConverterFactory {

	/** Cache <lvlName, hierarchyOrdinal, lvlOrdinal> */
	protected final Map<String, int[]> levelOrdinalsCache = new HashMap<String, int[]>();
	/** Non unique level identifiers */
	protected final HashSet<String> nonUniqueLevels = new HashSet<String>();
	
	public LocationConverterFactory(List<? extends IMultiVersionHierarchy> hierarchies) {

		for (int d = 0, dc = hierarchies.size(); d < dc; d++) {
			final IHierarchy hierarchy = hierarchies.get(d);
			final String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();
			final List<? extends ILevel> levels = hierarchy.getLevels();

			for (int l = 0, lc = levels.size(); l < lc; l++) {
				final ILevel level = levels.get(l);
				// Read by converters as [0] = hierarchy ordinal, [1] = level ordinal.
				final int[] ordinals = { hierarchy.getOrdinal(), level.getOrdinal() };

				// The fully qualified key is put unconditionally, so a repeat silently overwrites
				// the earlier entry and is never flagged.
				levelOrdinalsCache.put(level.getName() + "@" + hierarchy.getName() + "@" + dimensionName, ordinals);
				
				// don't add if it is a duplicate level
				putIfAbsent(levelOrdinalsCache, level.getName() + "@" + hierarchy.getName(), ordinals, nonUniqueLevels);
				// Shorter keys keep the first level seen. Example: a level "Date" in two
				// hierarchies maps "Date" to the first and adds it to nonUniqueLevels, which
				// converters reject.
				putIfAbsent(levelOrdinalsCache, level.getName(), ordinals, nonUniqueLevels);
			}
		}
	}
	
	@Override
	public ILocationConverter createLocationConverter(IActivePivotVersion pivotVersion) {
		return new LocationConverter(pivotVersion, this);
	}
	
	@Override
	public Map<String, int[]> getLevelOrdinalsCache() {
		// Returns the live map shared by every converter this factory creates.
		return levelOrdinalsCache;
	}

	@Override
	public HashSet<String> getNonUniqueLevels() {
		return nonUniqueLevels;
	}
	
	/**
	 * Puts the value in the map unless the key is already mapped, in which case the key is added to ifPresent.
	 * 
	 * @param map
	 * @param key
	 * @param value
	 * @param ifPresent
	 */
	private <K, V> void putIfAbsent(Map<K, V> map, K key, V value, HashSet<K> ifPresent) {
		if (map.containsKey(key)) {
			ifPresent.add(key);
		} else {
			map.put(key, value);
		}
	}

}
