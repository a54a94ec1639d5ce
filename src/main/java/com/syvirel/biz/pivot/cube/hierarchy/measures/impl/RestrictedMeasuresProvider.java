/*
 * Wraps a delegate provider and exposes only the measures whose names appear in a given
 * collection. Every single-measure query first tests the name with containsMeasure. A name outside
 * the collection yields null or false without reaching the delegate, while an allowed name is
 * passed through unchanged. The listing methods filter the delegate's results by the same test.
 * getAllMeasureNames is the exception: it returns the name collection itself, so it can list names
 * the delegate does not know.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This {@link IMeasuresProvider} wraps an existing measures provider and allows only for
 * a subset of its measures to be actually provided.
 *
 *
 */
public class RestrictedMeasuresProvider implements IMeasuresProvider {

    /** Delegate measure provider */
    protected IMeasuresProvider delegateMeasuresProvider;

    /** Names of the measures provided by this measures provider */
    protected Collection<String> availableMeasures;

    /**
     * Constructor
     *
     * @param delegateMeasuresProvider {@link #delegateMeasuresProvider}
     * @param availableMeasures {@link #availableMeasures}
     */
    public RestrictedMeasuresProvider(IMeasuresProvider delegateMeasuresProvider, Collection<String> availableMeasures) {
        // The arguments are stored as given, not copied, so later changes the caller makes to the
        // name collection change what this provider exposes.
        this.delegateMeasuresProvider = delegateMeasuresProvider;
        this.availableMeasures = availableMeasures;
    }

    @Override
    public IMeasureMember getMeasure(String measureName) {
        // A filtered-out name gives the same null that an unknown measure would, so callers cannot
        // tell the two cases apart.
        if(!containsMeasure(measureName)) {
            return null;
        }
        return this.delegateMeasuresProvider.getMeasure(measureName);
    }

    @Override
    public Collection<String> getAllMeasureNames() {
        // This is the restriction collection itself rather than a filtered list of the delegate's
        // names, so getMeasure may return null for some of these names.
        return this.availableMeasures;
    }

    @Override
    public boolean containsMeasure(String measureName) {
        // Matching follows the contains rules of whatever collection was supplied, for example
        // equals for a list or hashing for a set.
        return this.availableMeasures.contains(measureName);
    }

    @Override
    public IPostProcessor<?> getPostProcessor(IPostProcessedMeasure<?> measure) {
        // The check reads measure.getName(), so a null measure throws NullPointerException here.
        if(!containsMeasure(measure.getName())) {
            return null;
        }
        return this.delegateMeasuresProvider.getPostProcessor(measure);
    }

    @Override
    public Collection<IPostProcessedMeasure<?>> getAllPostProcessorsMeasures() {
        // The number of allowed names is only a capacity hint; the result can hold fewer entries,
        // in the delegate's order.
        Collection<IPostProcessedMeasure<?>> result = new ArrayList<>(this.availableMeasures.size());
        for(IPostProcessedMeasure<?> ppMeasure : this.delegateMeasuresProvider.getAllPostProcessorsMeasures()) {
            if(containsMeasure(ppMeasure.getName())) {
                result.add(ppMeasure);
            }
        }
        return result;
    }

    @Override
    public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
        Collection<IMeasureMemberDescription> additionalMeasuresDescriptions = this.delegateMeasuresProvider.getAdditionalMeasuresDescriptions();
        // A null from the delegate, as SimpleMeasuresProvider returns, becomes an empty list, so
        // callers of this wrapper always get a collection.
        if(additionalMeasuresDescriptions == null) {
            return new ArrayList<>();
        }
        Collection<IMeasureMemberDescription> result = new ArrayList<>(additionalMeasuresDescriptions.size());
        for(IMeasureMemberDescription description : additionalMeasuresDescriptions) {
            if(containsMeasure(description.getName())) {
                result.add(description);
            }
        }
        return result;
    }

    @Override
    public boolean isAdditionalMeasure(String measureName) {
        // The delegate is asked only for allowed names; any other name is reported as not
        // additional.
        if(!containsMeasure(measureName)) {
            return false;
        }
        return this.delegateMeasuresProvider.isAdditionalMeasure(measureName);
    }

}
