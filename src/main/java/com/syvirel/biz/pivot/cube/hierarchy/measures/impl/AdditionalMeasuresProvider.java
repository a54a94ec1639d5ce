/*
 * Layers extra measures over an existing cube's measures provider, keeping them in this object's
 * maps while leaving the initial provider untouched. initAdditionalMeasures builds one
 * PostProcessedMeasure per description and hands them, with this provider, to
 * MeasuresUtil.initMeasures. Lookups (getMeasure, getPostProcessor, containsMeasure and the
 * "getAll" methods) consult the initial provider and then the additional maps. The two maps are
 * filled only through addMeasure and addPostProcessor, and a post-processor can be attached only
 * after its measure has been added with addMeasure.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.postprocessing.DuplicateMeasureNameException;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 
 * Concrete implementation of an {@link IMeasuresProvider} that allows to
 * add additional measures on an existing cube via {@link IMeasureMemberDescription}s.
 *
 */
public class AdditionalMeasuresProvider implements IWriteableMeasuresProvider {

	/** The measures provider of the original cube */
	protected final IMeasuresProvider initialMeasuresProvider;
	
	/** Description of the additional measures to add */
	protected final Collection<IMeasureMemberDescription> additionalMeasuresDescriptions;
	
	/** All the additional measures as a map with measure names as keys */
	protected final Map<String, IMeasureMember> additionalMeasures;
	
	/** Map of post processors for additional post processed measures */
	protected final Map<IPostProcessedMeasure<?>, IPostProcessor<?>> additionalPostProcessors;


	
	/**
	 * Constructor.
	 * 
	 * @param initialMeasuresProvider The measures provider of the original cube
	 * @param additionalMeasuresDescriptions The description of the additional measures
	 * to add to the original cube
	 */
	public AdditionalMeasuresProvider(
			final IMeasuresProvider initialMeasuresProvider,
			final Collection<IMeasureMemberDescription> additionalMeasuresDescriptions) {
		this.initialMeasuresProvider = initialMeasuresProvider;
		this.additionalMeasuresDescriptions = additionalMeasuresDescriptions;
		// Both maps are sized to the number of descriptions, since each description yields at most
		// one measure and one post-processor.
		final int additionalMeasuresSize = additionalMeasuresDescriptions.size();
		this.additionalMeasures = new HashMap<>(additionalMeasuresSize);
		this.additionalPostProcessors = new HashMap<>(additionalMeasuresSize);
	}

	
	/**
	 * Initializes all measures that need to be added.
	 * 
	 * @param pivot Pivot on which to operate
	 * @throws PostProcessorInitializationException If an error occurs during post processor initialization
	 */
	public void initAdditionalMeasures(IActivePivotVersion pivot) throws PostProcessorInitializationException {
		final Collection<IMeasureMember> measuresToAdd = new ArrayList<>(additionalMeasuresDescriptions.size());
		for (IMeasureMemberDescription measureDescription : additionalMeasuresDescriptions) {
			// Only post-processor descriptions are accepted; any other description kind aborts the
			// whole call with IllegalArgumentException.
			if (measureDescription instanceof IPostProcessorDescription) {
				String measureName = measureDescription.getName();
				// The name is checked against measures already registered in either the initial
				// provider or the additional map.
				if (containsMeasure(measureName)) {
					throw new DuplicateMeasureNameException(measureName);
				}
				
				IPostProcessorDescription ppDesc = (IPostProcessorDescription) measureDescription;
				
				PostProcessedMeasure<?> ppMeasure =
						new PostProcessedMeasure<>(
								ppDesc.getName(),
								ppDesc.getPluginKey(),
								ppDesc.getFolder(),
								ppDesc.getGroup(),
								ppDesc.isVisible());
				// The description's properties are set after construction because the
				// PostProcessedMeasure constructor does not take them.
				ppMeasure.setProperties(ppDesc.getProperties());
				
				measuresToAdd.add(ppMeasure);
				
			} else {
				throw new IllegalArgumentException("Only additional post-processed measures are supported at the moment.");
			}
		}
		
		// The lambda passed here returns Boolean.FALSE for every measure and exception it
		// receives.
		MeasuresUtil.initMeasures(measuresToAdd, pivot, this, (m,e) -> Boolean.FALSE);
	}

	@Override
	public IMeasureMember getMeasure(final String measureName) {
		// The initial provider is asked first, so for a name known to both sides its measure wins
		// over an additional one.
		IMeasureMember measureMember = this.initialMeasuresProvider.getMeasure(measureName);
		if (measureMember != null) {
			return measureMember;
		}
		// Else check in additional measures
		return this.additionalMeasures.get(measureName);
	}

	@Override
	public IPostProcessor<?> getPostProcessor(final IPostProcessedMeasure<?> measure) {
		if (measure == null) {
			throw new NullPointerException("measure is null");
		}
		
		// A null from the initial provider means "not mine", which triggers the lookup in the
		// additional post-processors.
		IPostProcessor<?> pp = this.initialMeasuresProvider.getPostProcessor(measure);
		
		if (pp == null) {
			pp = this.additionalPostProcessors.get(measure);
			if (pp == null) {
				// The message lists the union of both providers' post-processed measures, to show
				// which ones could have been asked for.
				throw new IllegalArgumentException("No post-processor is associated with measure " + measure + " The available post-processed measures are " + getAllPostProcessorsMeasures() + "");
			}
		}
		
		return pp;
	}

	@Override
	public Collection<IPostProcessedMeasure<?>> getAllPostProcessorsMeasures() {
		final Collection<IPostProcessedMeasure<?>> initialPostProcessorsMeasures = this.initialMeasuresProvider.getAllPostProcessorsMeasures();
		// Union set
		final Collection<IPostProcessedMeasure<?>> result = new HashSet<>(initialPostProcessorsMeasures.size() + this.additionalPostProcessors.size());
		result.addAll(initialPostProcessorsMeasures);
		result.addAll(this.additionalPostProcessors.keySet());
		return result;
	}

	@Override
	public Collection<String> getAllMeasureNames() {
		final Collection<String> initialMeasureNames = this.initialMeasuresProvider.getAllMeasureNames();
		// Union set
		final Collection<String> result = new HashSet<>(initialMeasureNames.size() + this.additionalMeasures.size());
		result.addAll(initialMeasureNames);
		result.addAll(this.additionalMeasures.keySet());
		return result;
	}

	@Override
	public void addMeasure(final IMeasureMember measure) {
		String measureName = measure.getName();
		// Rejects names known to the initial provider as well as names already added here, so an
		// additional measure can never shadow an initial one.
		if (containsMeasure(measureName)) {
			throw new IllegalArgumentException("You cannot add a measure that already exists : " + measureName);
		}
		this.additionalMeasures.put(measureName, measure);
	}

	@Override
	public void addPostProcessor(final IPostProcessedMeasure<?> ppMeasure, final IPostProcessor<?> postProcessor) {
		String measureName = ppMeasure.getName();
		// The measure must already be in the additional map, so addMeasure has to be called before
		// addPostProcessor for the same name.
		if (!this.additionalMeasures.containsKey(measureName)) {
			throw new IllegalArgumentException("You cannot add a post-processor for a measure that is not an additional measure : " + ppMeasure.getName());
		}
		// The post-processor map is keyed by the measure object itself, so this duplicate check
		// relies on that measure's equals and hashCode.
		if (this.additionalPostProcessors.containsKey(ppMeasure)) {
			throw new IllegalArgumentException("You cannot add a post-processor that already exists : " + ppMeasure.getName());
		}
		this.additionalPostProcessors.put(ppMeasure, postProcessor);
	}

	@Override
	public boolean containsMeasure(final String measureName) {
		return this.initialMeasuresProvider.containsMeasure(measureName) || this.additionalMeasures.containsKey(measureName);
	}

	@Override
	public boolean isAdditionalMeasure(final String measureName) {
		// Unlike containsMeasure, this ignores the initial provider and answers true only for
		// names added through addMeasure.
		return this.additionalMeasures.containsKey(measureName);
	}

	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
		// Returns the same collection that was passed to the constructor, not a copy.
		return this.additionalMeasuresDescriptions;
	}

}
