package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of {@link IMeasuresDescription}: the aggregated, post-processed and
 * native measures of a cube, and its default measures.
 */
public class MeasuresDescription extends ADescriptionWithImports<IMeasureMemberDescription> implements IMeasuresDescription {
	private static final long serialVersionUID = 4326337958211364218L;

	/** The aggregated measures. */
	protected List<IAggregatedMeasureDescription> aggregatedMeasures = new ArrayList<IAggregatedMeasureDescription>();

	/** The post-processed measures. */
	protected List<IPostProcessorDescription> postProcessors = new ArrayList<IPostProcessorDescription>();

	/** The native measures. */
	protected List<INativeMeasureDescription> nativeMeasures = new ArrayList<INativeMeasureDescription>();

	/** The default measures. */
	protected String[] defaultMeasures = new String[0];

	/** Builds an empty description. */
	public MeasuresDescription() {
	}

	/**
	 * Builds a description of aggregated measures only.
	 *
	 * @param aggregatedMeasures the aggregated measures
	 */
	public MeasuresDescription(List<IAggregatedMeasureDescription> aggregatedMeasures) {
		// The list is copied, so later changes to the argument do not reach this description.
		setAggregatedMeasuresDescription(aggregatedMeasures);
	}

	@Override
	public List<IMeasureMemberDescription> getValues() {
		// Builds a new list on each call, in the order aggregated, post-processed, native. Adding
		// to it changes nothing here. validate walks the measures in this order, so a name clash
		// is reported at the later measure of the pair.
		final List<IMeasureMemberDescription> all = new ArrayList<IMeasureMemberDescription>();
		all.addAll(aggregatedMeasures);
		all.addAll(postProcessors);
		all.addAll(nativeMeasures);
		return all;
	}

	@Override
	public void addValues(Collection<? extends IMeasureMemberDescription> values) {
		// Each value goes to the list of its kind.
		for (IMeasureMemberDescription value : values) {
			// The kinds are tested in this order, so a value of more than one kind goes to the
			// first matching list. A value of none of the three kinds is ignored.
			if (value instanceof IAggregatedMeasureDescription) {
				aggregatedMeasures.add((IAggregatedMeasureDescription) value);
			} else if (value instanceof IPostProcessorDescription) {
				postProcessors.add((IPostProcessorDescription) value);
			} else if (value instanceof INativeMeasureDescription) {
				nativeMeasures.add((INativeMeasureDescription) value);
			}
		}
	}

	@Override
	public List<IPostProcessorDescription> getPostProcessorsDescription() {
		// The getters return the lists themselves, so callers can change them. The setters store a
		// copy.
		return postProcessors;
	}

	@Override
	public List<IAggregatedMeasureDescription> getAggregatedMeasuresDescription() {
		return aggregatedMeasures;
	}

	@Override
	public String[] getDefaultMeasures() {
		// Returned as stored, without a copy. The setter also keeps the given array as it is.
		return defaultMeasures;
	}

	@Override
	public List<INativeMeasureDescription> getNativeMeasures() {
		return nativeMeasures;
	}

	@Override
	public void setNativeMeasures(List<INativeMeasureDescription> nativeMeasures) {
		this.nativeMeasures = nativeMeasures == null ? new ArrayList<INativeMeasureDescription>() : new ArrayList<INativeMeasureDescription>(nativeMeasures);
	}

	@Override
	public void setPostProcessorsDescription(List<IPostProcessorDescription> postProcessorsDescription) {
		this.postProcessors = postProcessorsDescription == null ? new ArrayList<IPostProcessorDescription>()
				: new ArrayList<IPostProcessorDescription>(postProcessorsDescription);
	}

	@Override
	public void setAggregatedMeasuresDescription(List<IAggregatedMeasureDescription> measuresDescription) {
		this.aggregatedMeasures = measuresDescription == null ? new ArrayList<IAggregatedMeasureDescription>()
				: new ArrayList<IAggregatedMeasureDescription>(measuresDescription);
	}

	@Override
	public void setDefaultMeasures(String[] defaultMeasures) {
		// Null becomes an empty array so that validate and clone can loop over it.
		this.defaultMeasures = defaultMeasures == null ? new String[0] : defaultMeasures;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Every measure validates, and no two measures share a name.
		final Set<String> names = new HashSet<String>();
		for (IMeasureMemberDescription measure : getValues()) {
			measure.validate(arguments);
			// A native measure with an alias is known by that alias, and every other measure by
			// its name. Names must be unique across all three kinds.
			final String name = measure instanceof INativeMeasureDescription && ((INativeMeasureDescription) measure).getAlias() != null
					? ((INativeMeasureDescription) measure).getAlias()
					: measure.getName();
			if (!names.add(name)) {
				throw new QuartetRuntimeException(getClass().getName() + " --> The measure name " + name + " is used twice.");
			}
		}
		// The native measures are always in the cube, described or not.
		names.addAll(NATIVE_MEASURES);
		// Each default measure must be a described name or alias, or one of NATIVE_MEASURES.
		// Having no default measure at all passes.
		for (String defaultMeasure : defaultMeasures) {
			if (!names.contains(defaultMeasure)) {
				throw new QuartetRuntimeException(getClass().getName() + " --> The default measure " + defaultMeasure
						+ " is not a measure of the cube.");
			}
		}
	}

	@Override
	public MeasuresDescription clone() {
		// A deep copy: each measure is cloned and the array of default measures is copied.
		final MeasuresDescription clone = new MeasuresDescription();
		for (IAggregatedMeasureDescription m : aggregatedMeasures) {
			clone.aggregatedMeasures.add(m.clone());
		}
		for (IPostProcessorDescription m : postProcessors) {
			clone.postProcessors.add((IPostProcessorDescription) m.clone());
		}
		for (INativeMeasureDescription m : nativeMeasures) {
			clone.nativeMeasures.add(m.clone());
		}
		clone.defaultMeasures = defaultMeasures.clone();
		// The list of imports belongs to the clone, but the imports in it are shared.
		clone.unresolvedImports.addAll(unresolvedImports);
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [aggregatedMeasures=" + aggregatedMeasures + ", postProcessors=" + postProcessors
				+ ", nativeMeasures=" + nativeMeasures + ", defaultMeasures=" + Arrays.toString(defaultMeasures) + "]";
	}
}
