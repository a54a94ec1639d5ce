package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationConverter;
import com.syvirel.biz.pivot.ILocationConverterFactory;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a map of level identifiers to members into an ILocation, resolving identifiers through the
 * caches shared with the factory.
 */
public class LocationConverter implements ILocationConverter {

	final ILocationConverterFactory factory;
	final IActivePivotVersion pivot;
	
	/**
	 * Constructor
	 * Builds an {@link ILocationConverter} computing locations from IDs
	 * and using NonUniqueLevels check
	 * @param pivot
	 * @param factory
	 */
	public LocationConverter(IActivePivotVersion pivot, ILocationConverterFactory factory) {
		this.pivot = pivot;
		this.factory = factory;
	}
	
	@Override
	public ILocation computeLocation(final Map<String,? extends Object> queryParameters, boolean useDefaultMembers) {
		
		if (useDefaultMembers) {
			// Retrieve the hierarchies ordinals defined in the query parameters
			final Set<Integer> hierarchiesOrdinals = new HashSet<>(queryParameters.size());

			// Retrieve the locations matching the query parameters
			final ILocation stringLocWithWildCards = computeLocation(queryParameters, hierarchiesOrdinals);
	
			// hierarchiesOrdinals now holds the hierarchy ordinal of every parameter that matched
			// a level.
			return LocationUtil.fillDefaultMembers(pivot.getHierarchies(), stringLocWithWildCards, hierarchiesOrdinals);
			
		} else {
			// A null set tells the inner method not to collect hierarchy ordinals.
			return computeLocation(queryParameters, null);
		}
	}

	protected ILocation computeLocation(final Map<String, ? extends Object> queryParameters,
			Set<Integer> hierarchiesOrdinals) {
		final List<IPair<int[], Object>> ordinalsToDiscriminator = new ArrayList<>();
		for (final Map.Entry<String, ? extends Object> entry : queryParameters.entrySet()) {
			final String key = entry.getKey();

			// Keys starting with Epoch or Branch are skipped rather than resolved as levels, so
			// they never raise the unknown-level error.
			if (!key.startsWith("Epoch") && !key.startsWith("Branch")) {

				final int[] ordinals = retrieveLevelOrdinals(key);

				if (ordinals != null) {
					ordinalsToDiscriminator.add(new Pair<int[], Object>(ordinals, entry.getValue()));

					if (hierarchiesOrdinals != null) {
						hierarchiesOrdinals.add(ordinals[0]);
					}
				} else {
					// One unknown key fails the whole call; no partial location is returned.
					throw new IllegalArgumentException(key + " does not match any existing level.");
				}
			}
		}

		// Construct array location
		final Object[][] arrayLocation = new Object[pivot.getHierarchies().size() - 1][];
		// The array has one slot fewer than the hierarchy list. Slot i holds hierarchy ordinal i +
		// 1, so the hierarchy at index 0 never appears, as in getAllMember.
		for (int i = 0; i < arrayLocation.length; i++) {
			final int ordinal = i + 1;
			// Initialize hierarchies with ALL members
			arrayLocation[i] = new Object[] { getAllMember(i) };
			for (IPair<int[], Object> pair : ordinalsToDiscriminator) {
				if (ordinal == (pair.getLeft()[0])) {
					final int lvlOrdinal = pair.getLeft()[1];
					// Enlarge array location coordinates if necessary
					Object[] loc = arrayLocation[i];
					// Grows the hierarchy to reach the level. Skipped levels stay null, which
					// Location treats as wildcards and a range. Example: level 2 on {AllMember}
					// gives {AllMember, null, qualifier}. If two parameters hit the same level,
					// the last in map iteration order wins.
					if (lvlOrdinal >= loc.length) {
						Object[] newLoc = new Object[lvlOrdinal + 1];
						
						System.arraycopy(loc, 0, newLoc, 0, loc.length);
						arrayLocation[i] = newLoc;
					}
					
					Object qualifier = pair.getRight();
					// A wildcard qualifier is stored as a null coordinate
					if (ILocation.WILDCARD.equals(qualifier)) {
						// A null coordinate makes the resulting Location a range.
						arrayLocation[i][lvlOrdinal] = null;
					} else {
						arrayLocation[i][lvlOrdinal] = qualifier;
					}
					
				}
			}
		}
		return new Location(arrayLocation);
	}

	/** @return The all member of the selected hierarchy */
	public Object getAllMember(int hierarchyIndex) {
		// "AllMember" is used only when the first level is classified ALL; otherwise the top
		// coordinate is null, a wildcard.
		return pivot.getHierarchies().get(hierarchyIndex + 1).getLevels().get(0).getLevelInfo()
				.getClassificationType() == ILevelInfo.ClassificationType.ALL ? "AllMember" : null;
	}

	/** @return The hierarchy and level ordinals of the given level identifier, or null if it is unknown */
	public int[] retrieveLevelOrdinals(final String level) {
		// Ambiguity is checked before the lookup, because the cache still maps an ambiguous key to
		// its first match.
		if (getNonUniqueLevels().contains(level)) {
			throw new IllegalArgumentException(
					level + " is not an unique identifier for a level of this cube. (several levels match)");
		}

		// Null for an unknown identifier; callers must handle it.
		return getLevelOrdinalsCache().get(level);
	}
	
	@Override
	public Map<String, int[]> getLevelOrdinalsCache() {
		return factory.getLevelOrdinalsCache();
	}

	@Override
	public HashSet<String> getNonUniqueLevels() {
		return factory.getNonUniqueLevels();
	}
}
