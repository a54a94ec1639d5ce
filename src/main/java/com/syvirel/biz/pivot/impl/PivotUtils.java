package com.syvirel.biz.pivot.impl;

import com.selsaren.platform.IPlatform;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Class containing various utility methods for ActivePivot.
 *
 */
public class PivotUtils {

	/**
	 *
	 * @param pivot			ActivePivot
	 * @return the set of aggregated measures available
	 */
	public static Set<String> availableAggregatedMeasures(IActivePivot pivot) {
		// Relies on hierarchy 0 being the measure hierarchy. If it is not, the cast throws
		// ClassCastException.
		return availableAggregatedMeasures((IMeasureHierarchy) pivot.getHierarchies().get(0));
	}

	/**
	 *
	 * @param measureHierarchy measure hierarchy
	 * @return the set of aggregated measures available
	 */
	public static Set<String> availableAggregatedMeasures(IMeasureHierarchy measureHierarchy) {
		// A set, so a name found on several levels is kept once and no order is kept.
		Set<String> availableMeasures = new HashSet<>();
		for (IMeasureLevel measureLevel : measureHierarchy.getLevels()) {
			for (IMember member : measureLevel.getMembers()) {
				availableMeasures.add(member.getName());
			}
		}
		return availableMeasures;
	}

	/**
	 *
	 * @param activePivot		ActivePivot
	 * @param omitMeasures		True if measures must be omitted, false otherwise
	 * @return the set of available hierarchy names
	 */
	public static Set<String> availableHierarchies(IActivePivot activePivot, boolean omitMeasures) {
		Set<String> availableHierarchies = new HashSet<>();

		for (IHierarchy hierarchy : activePivot.getHierarchies()) {
			// Ordinal 0 is taken as the measure hierarchy, the same rule
			// availableAggregatedMeasures(IActivePivot) relies on.
			if (omitMeasures && hierarchy.getOrdinal()==0) {
				continue;
			}
			availableHierarchies.add(hierarchy.getName());
		}

		return availableHierarchies;
	}

	/**
	 * Extracts the {@link IActivePivotSession} owning this {@link IActivePivotVersion}
	 * @param version
	 * @return the session
	 */
	public static IActivePivotSession extractSession(IActivePivotVersion version) {

		// Only ActivePivotVersion exposes its session. Any other implementation, or null, falls
		// through to the exception, with null printed in the message.
		if (version instanceof ActivePivotVersion) {
			final ActivePivotVersion _version = (ActivePivotVersion) version;
			return _version.getSession();
		}

		throw new QuartetRuntimeException("Unsupported IActivePivotVersion implementation: " + version);
	}

	/**
	 * Extracts the {@link IActivePivotSession} to which this {@link IActivePivot} belongs
	 * @param pivot
	 * @return the session
	 */
	public static IActivePivotSession extractSession(IActivePivot pivot) {
		final IActivePivotVersion version = getVersion(pivot);
		return extractSession(version);
	}

	/**
	 * Extracts the {@link IActivePivotSession} to which this {@link IMultiVersionActivePivot} belongs
	 * @param pivot
	 * @return the session
	 */
	public static IActivePivotSession extractSession(IMultiVersionActivePivot pivot) {
		// The session is read from the head version.
		return extractSession(pivot.getHead());
	}

	/**
	 * Extracts the {@link IActivePivotVersion version} of this {@link IActivePivot}.
	 * @param pivot
	 * @return the pivot version
	 */
	public static IActivePivotVersion getVersion(IActivePivot pivot) {
		// Only pivots that are themselves versions are accepted. A null pivot also throws.
		if (pivot instanceof IActivePivotVersion) {
			return (IActivePivotVersion) pivot;
		}
		throw new QuartetRuntimeException("Cannot extract version of this IActivePivot instance: " + pivot);
	}

	/**
	 * Retrieves the number of cores allowed, i.e. the current platform processor count
	 *
	 * @return the number of allowed cores
	 */
	public static int retrieveNumberOfAllowedCores() {
		return IPlatform.CURRENT_PLATFORM.getProcessorCount();
	}

}
