package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.MeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.MeasuresDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic JAXB adapter for parsing XML representations of {@link IMeasureMemberDescription}
 * and creating the corresponding {@link IMeasuresDescription}.
 */
public class MeasuresAdapter extends AImportsAdapter<MeasuresWrapper,IMeasuresDescription, IMeasureMemberDescription, MeasuresDescription> {
	/**
	 * Called by the base adapter to obtain an empty description that imported resources are merged
	 * into before the local measures are added.
	 */
	@Override
	protected MeasuresDescription createRoot() {
		return new MeasuresDescription();
	}
	
	
	/**
	 * Runs after imports are resolved, so each merge starts from the imported measures and appends
	 * this level's measures after them.
	 */
	@Override
	protected void afterImportsResolution(MeasuresDescription measuresDesc, MeasuresWrapper measureWrapper) {
		// The default measures
		measuresDesc.setDefaultMeasures(measureWrapper.getDefaultMeasures());
		
		// Setup the aggregated measure descriptions
		measuresDesc.setAggregatedMeasuresDescription(mergeMeasures(measuresDesc, measureWrapper));
		
		// Setup the post-processors descriptions
		measuresDesc.setPostProcessorsDescription(mergePostProcessors(measuresDesc, measureWrapper));
		
		// Setup the native measure description
		measuresDesc.setNativeMeasures(mergeNativeMeasures(measuresDesc, measureWrapper));
	}
	

	/**
	 * @param v the measures description
	 * @return the measures wrapper, or null if the description is null
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public MeasuresWrapper marshal(IMeasuresDescription v) throws Exception {
		if (v==null) {
			return null;
		}

		// Flattens the three measure kinds into one list in the order aggregated, post-processors,
		// native; unmarshalling splits them again by interface type.
		List<IMeasureMemberDescription> measures = new ArrayList<>();
		measures.addAll(v.getAggregatedMeasuresDescription());
		measures.addAll(v.getPostProcessorsDescription());
		measures.addAll(v.getNativeMeasures());

		MeasuresWrapper wrapper = new MeasuresWrapper();
		// The wrapper casts every element to MeasureMemberDescription, so each description must be
		// an instance of that class.
		wrapper.setMeasures(measures);
		wrapper.setDefaultMeasures(v.getDefaultMeasures());
		
		return wrapper;
	}
		
	/**
	 * Merges the measures description in the wrapper for the current import level
	 * @param measuresDesc the current measures description
	 * @param v the measures wrapper
	 * @return the updated list of measures description
	 */
	protected List<IAggregatedMeasureDescription> mergeMeasures(IMeasuresDescription measuresDesc, MeasuresWrapper v) {
		// Copies the existing list so the imported description is not modified; imported measures
		// keep their place before local ones.
		List<IAggregatedMeasureDescription> measures = new ArrayList<>(measuresDesc.getAggregatedMeasuresDescription());
		
		// Adds the measures, if any
		for(MeasureMemberDescription desc : v.getMeasures()) {
			// A description implementing several measure interfaces would be added to each
			// matching list.
			if(desc instanceof IAggregatedMeasureDescription) {
				measures.add((IAggregatedMeasureDescription)desc);
			}
		}
		
		return measures;
	}
	
	/**
	 * Merges the post processors description in the wrapper for the current import level
	 * @param measuresDesc the current measures description
	 * @param v the measures wrapper
	 * @return the updated list of post processors description
	 */
	protected List<IPostProcessorDescription> mergePostProcessors(IMeasuresDescription measuresDesc, MeasuresWrapper v) {
		// Copies the existing list so imported post-processors come first and the original list
		// stays unchanged.
		List<IPostProcessorDescription> postProcessors = new ArrayList<>(measuresDesc.getPostProcessorsDescription());
		
		// Adds the post-processors, if any
		for(MeasureMemberDescription desc : v.getMeasures()) {
			if(desc instanceof IPostProcessorDescription) {
				postProcessors.add((IPostProcessorDescription)desc);
			}
		}
		
		return postProcessors;
	}

	/**
	 * Merges the native measures description in the wrapper for the current import level
	 * @param measuresDesc the current measures description
	 * @param v the measures wrapper
	 * @return the updated list of native measures description
	 */
	protected List<INativeMeasureDescription> mergeNativeMeasures(IMeasuresDescription measuresDesc, MeasuresWrapper v) {
		// Copies the existing list so imported native measures come first and the original list
		// stays unchanged.
		List<INativeMeasureDescription> nativeMeasures = new ArrayList<>(measuresDesc.getNativeMeasures());

		// Adds the native measures, if any
		for(MeasureMemberDescription desc : v.getMeasures()) {
			if(desc instanceof INativeMeasureDescription) {
				nativeMeasures.add((INativeMeasureDescription)desc);
			}
		}

		return nativeMeasures;
	}

}
