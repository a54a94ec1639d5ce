/*
 * Keeps measures in a map keyed by measure name and post-processors in a map keyed by measure.
 * Both are filled through addMeasure and addPostProcessor and read by the lookup methods. The
 * listing methods return the maps' live key sets rather than copies. Additional measures are not
 * supported: the descriptions are null and isAdditionalMeasure is always false.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic implementation for an {@link IWriteableMeasuresProvider},
 * backed by a simple {@link Map} to track provided measures.
 *
 *
 */
public class SimpleMeasuresProvider implements IWriteableMeasuresProvider {

    /** Pivot measures */
    protected final Map<String, IMeasureMember> availableMeasures;

    /** Post-processor measures */
    protected final Map<IPostProcessedMeasure<?>, IPostProcessor<?>> postProcessors;


    /**
     * Constructor
     */
    public SimpleMeasuresProvider() {
        // The no-argument constructor owns both of its maps, and both start empty.
        this.availableMeasures = new HashMap<>();
        this.postProcessors = new HashMap<>();
    }

    /**
     * Constructor
     * @param availableMeasures measures to make available through this provider
     */
    public SimpleMeasuresProvider(Map<String, IMeasureMember> availableMeasures) {
        // The given map is used as is, so addMeasure writes into the caller's map, and a null map
        // makes every measure call throw NullPointerException.
        this.availableMeasures = availableMeasures;
        this.postProcessors = new HashMap<>();
    }


    @Override
    public IMeasureMember getMeasure(String measureName) {
        // An unknown name gives null.
        return this.availableMeasures.get(measureName);
    }

    @Override
    public Collection<String> getAllMeasureNames() {
        // This is a live view, so measures added later appear in it, and removing a name through
        // it removes that measure from the map.
        return this.availableMeasures.keySet();
    }


    @Override
    public boolean containsMeasure(String measureName) {
        return this.availableMeasures.containsKey(measureName);
    }


    @Override
    public IPostProcessor<?> getPostProcessor(IPostProcessedMeasure<?> measure) {
        // The lookup relies on the measure's equals and hashCode, since the measure itself is the
        // key.
        return this.postProcessors.get(measure);
    }

    @Override
    public Collection<IPostProcessedMeasure<?>> getAllPostProcessorsMeasures() {
        return this.postProcessors.keySet();
    }

    @Override
    public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
        // This returns null rather than an empty collection, so callers must check for null before
        // iterating.
        return null;
    }

    @Override
    public boolean isAdditionalMeasure(String measureName) {
        return false;
    }

    @Override
    public void addMeasure(IMeasureMember measure) {
        // The measure's name is the key, so adding a second measure with the same name replaces
        // the first.
        this.availableMeasures.put(measure.getName(), measure);
    }

    @Override
    public void addPostProcessor(IPostProcessedMeasure<?> ppMeasure, IPostProcessor<?> postProcessor) {
        // Registering the same measure again replaces its earlier post-processor.
        this.postProcessors.put(ppMeasure, postProcessor);
    }

}
