package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract implementation of a monitoring component that is able to keep and aggregate statistics from
 * a list of children monitored components. this abstract class assumes that all children have the same
 * type.
 */
public abstract class AMonitorsGrouper<ChildType extends IMonitoredComponent> implements IMonitoredComponent {

    /** A list of available operations on this component. */
    protected static final List<IOperationInfo> availableOperations;

    static {
        // The list is built once per class and wrapped as unmodifiable, so all grouper instances
        // share it and callers cannot change it. The operation's name and its single int parameter
        // must match getTopKAsString(int topK).
        List<IOperationInfo> _availableOperations = new ArrayList<>();
        _availableOperations.add(new OperationInfo("getTopKAsString",
                "Calculate the top K", new String[] { "topK" }, new Class[] { int.class }, String.class));
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * @return the available operations of this component
     */
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IStatistics getStatistics() {
        // This grouper has no statistics of its own, and callers get null rather than an empty
        // object.
        return null;
    }

    /**
     * Returns a Map where key attributes are the unique identifiers of monitored children and values are the
     * actual monitored children.
     *
     * @return the children
     */
    public Map<String, ChildType> getMonitoredChildren() {
        // By default there are no children, so doCalculateTopK contributes nothing and every
        // holder stays empty unless a subclass overrides this.
        return Collections.emptyMap();
    }

    /**
     * Main access point of the algorithm.
     *
     * @param topK the max number of children to check
     * @return a small report about the top K children
     */
    public String getTopKAsString(int topK) {
        // A K of 0 or less is reported as text rather than thrown, unlike the getTopK overloads.
        if (topK <= 0) {
            return "K must be a positive integer";
        }
        TopKResultHolder topKResultHolder = getTopK(topK);
        return topKResultHolder.toString();
    }

    /**
     * Checks the top K children having the longest query duration in each {@link TimingAggregationType} across
     * all available processing steps.
     *
     * @param topK the max number of queries to check
     * @return the top K children
     */
    public TopKResultHolder getTopK(int topK) throws IllegalArgumentException {
        if (topK <= 0) {
            throw new IllegalArgumentException("topK should be positive: " + topK);
        }

        TopKResultHolder resultHolder = new TopKResultHolder(getComponentType(), topK);

        // Every aggregation type is crossed with every step. For example, 2 types and 3 steps give
        // 6 contributions, each ranked independently with the same K.
        for (TimingAggregationType aggregationType : TimingAggregationType.values()) {
            for (ProcessingStepTiming processingStepTiming : getAvailableProcessingStepTiming()) {
                doCalculateTopK(resultHolder, topK, aggregationType, processingStepTiming);
            }
        }

        return resultHolder;
    }

    /**
     * @return the available {@link ProcessingStepTiming} in this component
     */
    protected abstract ProcessingStepTiming[] getAvailableProcessingStepTiming();

    /**
     * Checks the top K children having the longest query duration in each {@link TimingAggregationType} for a
     * specific {@link ProcessingStepTiming}.
     *
     * @param topK the max number of queries to check
     * @param processingStepTiming the targeted processing step
     * @return the top K children
     */
    public TopKResultHolder getTopK(int topK, ProcessingStepTiming processingStepTiming) throws IllegalArgumentException {
        if (topK <= 0) {
            throw new IllegalArgumentException("topK should be positive: " + topK);
        }

        TopKResultHolder resultHolder = new TopKResultHolder(getComponentType(), topK);

        for (TimingAggregationType aggregationType : TimingAggregationType.values()) {
            doCalculateTopK(resultHolder, topK, aggregationType, processingStepTiming);
        }

        return resultHolder;
    }

    /**
     * Checks the top K children having the longest query duration in a given {@link TimingAggregationType} for a
     * specific {@link ProcessingStepTiming}.
     *
     * @param topK the max number of queries to check
     * @param aggregationType the targeted aggregation type
     * @param processingStepTiming the targeted processing step timing
     * @return the top K children
     */
    public TopKResultHolder getTopK(int topK, TimingAggregationType aggregationType,
            ProcessingStepTiming processingStepTiming) throws IllegalArgumentException {
        if (topK <= 0) {
            throw new IllegalArgumentException("topK should be positive: " + topK);
        }

        TopKResultHolder resultHolder = new TopKResultHolder(getComponentType(), topK);
        doCalculateTopK(resultHolder, topK, aggregationType, processingStepTiming);

        return resultHolder;
    }

    /**
     * @return the simple name of the type of components
     */
    protected abstract String getComponentType();

    /**
     * Gets the duration of the given child in the given {@link TimingAggregationType} and for the
     * given {@link ProcessingStepTiming}.
     *
     * @param child the child from which to get the data
     * @param aggregationType the aggregation type
     * @param processingStepTiming the processing step timing
     * @return the duration of the child, or a negative number if unavailable
     */
    protected abstract long getChildDuration(ChildType child,
                                             TimingAggregationType aggregationType,
                                             ProcessingStepTiming processingStepTiming);

    /**
     * Calculates the top k monitored child having the longest duration in the specified {@link TimingAggregationType}.
     *
     * @param topKResultHolder the result holder to impact
     * @param topK the max results to check
     * @param aggregationType the aggregation type targeted by this result check
     * @param processingStepTiming the processing step targeted by this check
     */
    protected void doCalculateTopK(TopKResultHolder topKResultHolder, int topK, TimingAggregationType aggregationType,
            ProcessingStepTiming processingStepTiming) {
        Map<String, ChildType> children = getMonitoredChildren();
        if (children.isEmpty()) {
            return;
        }
        // A fresh sorter per call keeps the rankings of different type and step pairs apart.
        TopKSorter sorter = new TopKSorter(topK);

        for (Map.Entry<String, ChildType> entry : children.entrySet()) {
            long duration = getChildDuration(entry.getValue(), aggregationType, processingStepTiming);
            // A negative duration means the child has no value for this type and step, so the
            // child is left out rather than ranked last. A zero duration is still ranked.
            if (duration >= 0) {
                sorter.add(entry.getKey(), duration);
            }
        }

        // Adds the result for all children to the results holder
        topKResultHolder.contributeResult(aggregationType, processingStepTiming, sorter.getSortedList());
    }
}
