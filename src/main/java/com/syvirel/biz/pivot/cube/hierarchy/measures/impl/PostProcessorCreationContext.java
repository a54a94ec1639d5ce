/*
 * Holds the pivot and measures provider given at construction and returns the same references
 * through its two getters, so code that creates a post-processor can reach both. Neither argument
 * is checked for null, and both fields are final, so the pair stays fixed for the whole life of
 * the context.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;

public class PostProcessorCreationContext implements IPostProcessorCreationContext {


    /** Hosting pivot*/
    protected final IActivePivot pivot;
    /** Available measures*/
    protected final IMeasuresProvider measuresProvider;

    /**
     * Constructor
     *
     * @param pivot owning pivot
     * @param measuresProvider measure provider
     */
    public PostProcessorCreationContext(IActivePivot pivot, IMeasuresProvider measuresProvider) {
        this.pivot = pivot;
        this.measuresProvider = measuresProvider;
    }

    @Override
    public IActivePivot getPivot() {
        return pivot;
    }

    @Override
    public IMeasuresProvider getMeasuresProvider() {
        return measuresProvider;
    }
}
