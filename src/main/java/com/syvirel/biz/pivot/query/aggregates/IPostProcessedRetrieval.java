package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.Collection;

/**
 * <p>
 * Private interface to be used for redispatching the result of multiple getAggregates queries. It takes the computed
 * hashes and compared them to the ones of the initial retrieval that is currently bieng worked on.
 * </p>
 * <p>
 * Must adress all the four comparison configurations that are possible
 * <ul>
 * <li>Current retrieval has value, compared is source retrieval</li>
 * <li>Current retrieval has value, compared is one of the measure in the retrieval</li>
 * <li>One of the measures of the current retrieval is the value, compared is source retrieval</li>
 * <li>One of the measures of the current retrieval is the value, compared is a common post processor of all the
 * measures</li>
 * </ul>
 * </p>
 * Must also take the contributor's blurring into account, if an active pivot blurring is set.
 * <p>
 * An advanced aggregates retriever provides the only caching of values to a postprocessed value.
 * In this configuration, it will take all the post processed values and make them atomic, then cache them as messages
 * are coming.
 * This class provides a way to compute the result of several postprocessing with the same underlying primitive on only
 * one thread. It allows for <b>measures or measureHashes</b> to correspond to several children.
 * <p>
 * In cases of query blurring, we assume that the target of several queries or measures is the same, since blurred
 * queries should not be regrouped together by asynchronous retriever.
 *
 */
public interface IPostProcessedRetrieval extends IAggregatesRetrieval {

    /** @return all the measures for which the postprocessors below depend */
    @Override
    Collection<? extends IPostProcessedMeasure<?>> getMeasures();

	/** @return one of the measures required by the postprocessors. */
	IPostProcessedMeasure<?> getMeasure();

	/** @return the postprocessor. */
    IPostProcessor<?> getPostProcessor();

    /**
     * When true, the prefetchers of the postprocessor are planned as dependencies before this
     * retrieval runs.
     */
    boolean shouldPlanPrefetchers();
}
