package com.selsaren.pivot.cube.provider.jit.impl;

import com.syvirel.biz.pivot.ILocationExpander;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the expanders of locations over the members a transaction impacted, given for each level
 * (by level path).
 */
public class LocationExpanderFactory implements ILocationExpanderFactory {

	/** Level path -&gt; members impacted. */
	protected final Map<String, Set<Object>> impactedMembersPerLevel;

	/**
	 * Builds a factory.
	 *
	 * @param impactedMembersPerLevel level path -&gt; members impacted
	 */
	public LocationExpanderFactory(Map<String, Set<Object>> impactedMembersPerLevel) {
		// The map is stored as given, not copied, and getImpactedMembersPerLevel hands back this
		// same instance.
		this.impactedMembersPerLevel = impactedMembersPerLevel;
	}

	@Override
	public ILocationExpander create(List<? extends IHierarchy> hierarchies) {
		// Each expander created is given this factory's own map.
		return new LocationExpander(hierarchies, impactedMembersPerLevel);
	}

	@Override
	public ILocationExpanderFactory merge(ILocationExpanderFactory otherLocationExpanderFactory) {
		// Only another LocationExpanderFactory can be merged, since its map is read directly. Any
		// other argument, null included, throws IllegalArgumentException.
		if (!(otherLocationExpanderFactory instanceof LocationExpanderFactory)) {
			throw new IllegalArgumentException("Cannot merge " + otherLocationExpanderFactory + " into " + this);
		}
		// Neither side's map or sets are modified: this side's sets are copied, and the other
		// side's members are added into those copies or into fresh sets. For example, {a=[1]}
		// merged with {a=[2], b=[3]} gives {a=[1, 2], b=[3]}.
		final Map<String, Set<Object>> merged = new HashMap<>();
		for (Map.Entry<String, Set<Object>> e : impactedMembersPerLevel.entrySet()) {
			merged.put(e.getKey(), new HashSet<>(e.getValue()));
		}
		for (Map.Entry<String, Set<Object>> e : ((LocationExpanderFactory) otherLocationExpanderFactory).impactedMembersPerLevel.entrySet()) {
			merged.computeIfAbsent(e.getKey(), k -> new HashSet<>()).addAll(e.getValue());
		}
		return new LocationExpanderFactory(merged);
	}

	/** @return level path -&gt; members impacted */
	public Map<String, Set<Object>> getImpactedMembersPerLevel() {
		return impactedMembersPerLevel;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + impactedMembersPerLevel;
	}
}
