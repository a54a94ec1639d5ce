package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.context.subcube.ISubCubeHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.syvirel.biz.pivot.postprocessing.IAggregatedMeasureAware;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

/**
 * Utility methods around measures.
 */
public class MeasuresUtil {

	/**
	 * Constructor.
	 */
	private MeasuresUtil() {
	}

	/**
	 * Extract the unfiltered version of the {@link IMeasureHierarchy} from the given hierarchies.
	 * 
	 * @param hierarchies
	 *            The set of hierarchies to search into
	 * @return The unfiltered version of the {@link IMeasureHierarchy}
	 */
	public static IMeasureHierarchy getUnfilteredMeasureHierarchy(List<? extends IHierarchy> hierarchies) {
		// Relies on the measure hierarchy being first in the list. An empty list throws
		// IndexOutOfBoundsException, and a different first hierarchy throws ClassCastException.
		IMeasureHierarchy measureHier = (IMeasureHierarchy) hierarchies.get(0);

		// A sub-cube hierarchy is unwrapped one level to its base, so callers see every measure,
		// not only those visible in the sub-cube.
		if (measureHier instanceof ISubCubeHierarchy) {
			measureHier = (IMeasureHierarchy) ((ISubCubeHierarchy) measureHier).getBaseHierarchy();
		}

		return measureHier;
	}

	/**
	 * Extract the unfiltered version of the {@link IMeasureHierarchy} from the given pivot.
	 * 
	 * @param pivot
	 *            The pivot to search into
	 * @return The unfiltered version of the {@link IMeasureHierarchy}
	 */
	public static IMeasureHierarchy getUnfilteredMeasureHierarchy(IActivePivot pivot) {
		return getUnfilteredMeasureHierarchy(pivot.getHierarchies());
	}

	/**
	 * Returns all DIRECTLY aggregated measures in the given list of {@link IMeasureMember measures}.
	 * 
	 * @param measures
	 *            The list of measures to filter
	 * @return the aggregated measures (empty if none or if underlying measures is null)
	 */
	public static Collection<? extends IAggregatedMeasure<?, ?>> getAggregatedMeasures(
			Collection<? extends IMeasureMember> measures) {
		// Null or empty input returns the shared immutable empty set, which callers must not add
		// to.
		if (measures == null || measures.isEmpty()) {
			return Collections.emptySet();
		}
		// Collected in a HashSet, so duplicates collapse and the result does not follow input
		// order.
		Set<IAggregatedMeasure<?, ?>> aggregatedMeasures = new HashSet<IAggregatedMeasure<?, ?>>(measures.size());
		for (IMeasureMember measure : measures) {
			if (measure instanceof IAggregatedMeasure<?, ?>) {
				aggregatedMeasures.add((IAggregatedMeasure<?, ?>) measure);
			}
		}
		return aggregatedMeasures;
	}

	/**
	 * Same as {@link #getAggregatedMeasures(Collection)} but outputs an array, or <code>null</code> if there is none.
	 */
	public static IAggregatedMeasure<?, ?>[] getAggregatedMeasuresAsArray(Collection<? extends IMeasureMember> measures) {
		Collection<? extends IAggregatedMeasure<?, ?>> aggMeasures = getAggregatedMeasures(measures);
		if (aggMeasures == null || aggMeasures.isEmpty()) {
			// Callers get null, not an empty array, when there is no aggregated measure.
			return null;
		}
		return aggMeasures.toArray(new IAggregatedMeasure<?, ?>[aggMeasures.size()]);
	}

	/**
	 * Return a Map [measureName, measure] for the measures hierarchy underlying
	 * a set of hierarchies.
	 */
	public static Map<String, IMeasureMember> getMeasureMembers(List<? extends IHierarchy> localHierarchies) {
		// retrieve the set of measures
		List<? extends IMeasureMember> measureMembers = getUnfilteredMeasureHierarchy(localHierarchies).retrieveMembers();

		// If two measures share a name, the later one replaces the earlier one in the map.
		Map<String, IMeasureMember> measureIndex = new HashMap<String, IMeasureMember>(measureMembers.size());
		for (IMeasureMember measure : measureMembers) {
			measureIndex.put(measure.getName(), measure);
		}
		return measureIndex;
	}

	/**
	 * Returns the names of all given {@link IMeasureMember measures}.
	 */
	public static Set<String> getMeasureNames(Collection<? extends IMeasureMember> measures) {
		// Unlike getAggregatedMeasures, a null collection is not accepted here and throws
		// NullPointerException.
		Set<String> names = new HashSet<String>(measures.size());
		for (IMeasureMember measure : measures) {
			names.add(measure.getName());
		}
		return names;
	}

	/**
	 * Returns a {@link Map} indexing all the given {@link IMeasureMember measures} by their name.
	 */
	public static <T extends IMeasureMember> Map<String, T> indexMeasuresByName(Collection<? extends T> measures) {
		// Null or empty input returns an immutable empty map, not a new HashMap.
		if (measures == null || measures.isEmpty()) {
			return Collections.emptyMap();
		}
		final Map<String, T> indexedMeasures = new HashMap<>(measures.size());
		for (final T measure : measures) {
			// Duplicate names keep the last measure seen.
			indexedMeasures.put(measure.getName(), measure);
		}
		return indexedMeasures;
	}

	/**
	 * Checks if the measure is native, i.e. COUNT or TIMESTAMP
	 * 
	 * @param measure
	 *            the measure
	 * @return whether the measure is native
	 */
	public static final boolean isNativeMeasure(IMeasureMember measure) {
		// Both tests must pass: a post-processed measure named contributors.COUNT is not native.
		return measure instanceof IAggregatedMeasure && isNativeMeasure(measure.getName());
	}

	/**
	 * Checks if the measure is native, i.e. COUNT or TIMESTAMP.
	 * 
	 * @param measureName
	 *            the measure name
	 * @return whether the measure is native
	 */
	public static final boolean isNativeMeasure(String measureName) {
		return "contributors.COUNT".equals(measureName) || "update.TIMESTAMP".equals(measureName);
	}

	/**
	 * Builds the global native measure name for a given application ID.
	 * 
	 * @param nativeMeasureName
	 *            The native measure name
	 * @param applicationId
	 *            The application ID
	 * @return the global native measure name
	 * @see #isNativeMeasure(String)
	 */
	public static final String getGlobalMeasureName(String nativeMeasureName, String applicationId) {
		// For example, "contributors.COUNT" with "app1" gives "contributors.COUNT.app1".
		return nativeMeasureName + "." + applicationId;
	}

	/**
	 * Cleanses a collection of measure names from their application ID suffix.
	 * 
	 * @param measures
	 *            The measures to cleanse
	 * @param useApplicationMeasureNames
	 *            When <code>true</code>, the suffix is removed from any measure name; otherwise only from the
	 *            native measure names
	 * @param applicationId
	 *            The application ID to be used to cleanse measure names
	 * @return a copy of the specified list of measures, where the measures which were previously suffixed have been
	 *         cleansed
	 */
	public static List<String> cleanseMeasureNames(Collection<String> measures, boolean useApplicationMeasureNames,
			String applicationId) {
		// Works on a copy so the caller's collection is left unchanged. The result follows the
		// collection's iteration order.
		final List<String> clonedMeasures = new ArrayList<String>(measures);
		ListIterator<String> it = clonedMeasures.listIterator();
		while (it.hasNext()) {
			it.set(MeasuresUtil.cleanseMeasureName(it.next(), useApplicationMeasureNames, applicationId));
		}
		return clonedMeasures;
	}

	/**
	 * Cleanses a measure name from its application ID suffix.
	 * <p>
	 * Native measures suffixed as {@link #getGlobalMeasureName(String, String) global measures} are always
	 * given back their native name. Other measures are only cleansed when <code>useApplicationMeasureNames</code>
	 * is <code>true</code>.
	 * </p>
	 * 
	 * @param measure
	 *            The measure name, suffixed or not
	 * @param useApplicationMeasureNames
	 *            When <code>true</code>, the suffix is removed from any measure name; otherwise only from the
	 *            native measure names
	 * @param applicationId
	 *            The application ID to be used to cleanse the measure name
	 * @return the cleansed measure name
	 */
	public static String cleanseMeasureName(String measure, boolean useApplicationMeasureNames, String applicationId) {
		// With applicationId "app1", "price.app1" becomes "price" only when the flag is true.
		// "contributors.COUNT.app1" becomes "contributors.COUNT" either way.
		final String suffix = "." + applicationId;
		// When the flag is true, this branch also strips native names, so the two branches below
		// only matter when it is false.
		if (useApplicationMeasureNames && measure.endsWith(suffix)) {
			return measure.substring(0, measure.length() - suffix.length());
		} else if (measure.equals("contributors.COUNT" + suffix)) {
			return "contributors.COUNT";
		} else if (measure.equals("update.TIMESTAMP" + suffix)) {
			return "update.TIMESTAMP";
		} else {
			return measure;
		}
	}

	/**
	 * Retrieves and returns the member having the specified given name from the given list of available members.
	 * 
	 * @param members
	 *            The list of measure members to search into
	 * @param memberName
	 *            The name to identify the wanted measure
	 * @return the member whose name is <code>memberName</code> or <code>null</code> if not found
	 */
	public static IMeasureMember getMemberNamed(List<? extends IMeasureMember> members, Object memberName) {
		// A null name returns null without scanning. Each member's name must be non-null. A name
		// given as a non-String never equals a String name, so it is never matched.
		if (memberName != null) {
			for (IMeasureMember member : members) {
				if (member.getName().equals(memberName)) {
					return member;
				}
			}
		}
		return null;
	}

	/**
	 * Initializes the given measures: registers them and creates and initializes their post-processors.
	 * 
	 * @param measures
	 *            the measures to initialize
	 * @param pivot
	 *            the pivot
	 * @param measuresProvider
	 *            the underlying measure provider to be written
	 * @param initializationExceptionHandler
	 *            the handler to call any exception occurring during post-processor initialization
	 * @return the non-initialized measures
	 * @throws PostProcessorInitializationException
	 *             in case of not-filtered exception thrown while initializing a post-processor
	 */
	public static Set<? extends IMeasureMember> initMeasures(
			final Collection<? extends IMeasureMember> measures,
			final IActivePivot pivot,
			final IWriteableMeasuresProvider measuresProvider,
			final BiFunction<IMeasureMember, Exception, Boolean> initializationExceptionHandler)
					throws PostProcessorInitializationException {

		// Context used to create the post processors
		final IPostProcessorCreationContext ppCreationContext = new PostProcessorCreationContext(pivot,
				measuresProvider);

		// Post processors to initialize, per measure
		final Map<IPostProcessedMeasure<?>, IPostProcessor<?>> postProcessors = //
				new TreeMap<>(new Comparator<IPostProcessedMeasure<?>>() {

					// Orders the measures by name, null measures or names first.
					@Override
					public int compare(IPostProcessedMeasure<?> o1, IPostProcessedMeasure<?> o2) {

						// Measures with equal names compare as equal, so a later one replaces the
						// earlier map entry and only the later one is initialized below.
						if (o1 == null || o1.getName() == null) {
							return -1;
						}
						if (o2 == null || o2.getName() == null) {
							return 1;
						}

						return o1.getName().compareTo(o2.getName());
					}
				});

		// Every measure and post-processor is registered in the provider before any init runs, so
		// no init sees a partly filled provider.
		for (final IMeasureMember measure : measures) {

			// First add all the measures (aggregated and post processed) to the
			// measures provider
			measuresProvider.addMeasure(measure);

			if (measure instanceof IPostProcessedMeasure) {

				final IPostProcessedMeasure<?> ppMeasure = (IPostProcessedMeasure<?>) measure;
				final IPostProcessor<?> pp = ppMeasure.createPostProcessor(ppCreationContext);

				// If the post-processor is aggregate aware, we provide
				// the name of the aggregated measure they are based on.
				if (pp instanceof IAggregatedMeasureAware) {
					((IAggregatedMeasureAware) pp).setAggregatedMeasureName(measure.getName());
				}

				// Only stores the post-processor; it is initialized later by measure.init() in the
				// loop below.
				ppMeasure.prepareInit(pp); // register the post processor for initialization.
				postProcessors.put(ppMeasure, pp);
				measuresProvider.addPostProcessor(ppMeasure, pp);
			}
		}

		// Post-processors initialization
		Set<IMeasureMember> uninitializedMeasures = null;
		// Initialization follows name order from the TreeMap, not the input order.
		for (IPostProcessedMeasure<?> measure : postProcessors.keySet()) {
			try {
				measure.init();
			} catch (Exception e) {
				// The handler decides whether the exception is ignored.
				if (!initializationExceptionHandler.apply(measure, e)) {
					// Add field name to log the exception.
					String nameToDisplay = measure.getName() + " - " + measure.getPostProcessorType();
					throw new PostProcessorInitializationException(e, "activepivot-core", "EXC_INIT_PP",
							new Object[] { nameToDisplay, measure.getProperties() });
				}
				if (uninitializedMeasures == null) {
					uninitializedMeasures = new HashSet<>();
				}
				uninitializedMeasures.add(measure);
			}
		}

		// Null, not an empty set, when every post-processor initialized.
		return uninitializedMeasures;
	}
}
