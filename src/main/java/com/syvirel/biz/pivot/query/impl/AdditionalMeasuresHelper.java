package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers about the measures a GetAggregates query describes itself.
 */
public class AdditionalMeasuresHelper {

	/** Not instantiable. */
	protected AdditionalMeasuresHelper() {
	}

	/**
	 * The names of the measures a query describes itself.
	 *
	 * @param query the query
	 * @return the names, null when the query describes no measure
	 */
	public static Set<String> getAdditionalMeasureNames(IGetAggregatesQuery query) {
		final Collection<IMeasureMemberDescription> additionalMeasures = query.getAdditionalMeasures();
		// Null and empty both give null, so callers need to test only for null.
		if (null == additionalMeasures || additionalMeasures.isEmpty()) {
			return null;
		}
		// Measures sharing a name collapse into one entry, so the set can be smaller than the
		// collection.
		final Set<String> names = new HashSet<String>(additionalMeasures.size());
		for (IMeasureMemberDescription measure : additionalMeasures) {
			names.add(measure.getName());
		}
		return names;
	}
}
