package com.syvirel.biz.pivot.query.monitoring.impl;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

/**
 * Object holding the Top-K results for the continuous query monitoring.
 *
 */
public class TopKResultHolder {
	/** Key used for timings with no associated key */
	public static final String DEFAULT_KEY = "default";

	/**
	 * Top-K result
	 * 3 level aggregation: [aggregationType][processingStep][key]
	 */
	protected final THashMap<TimingAggregationType, THashMap<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>>> topKResult = new THashMap<>();

	/** Type of component of this result holder */
	protected final String componentType;
	/** Top-K size */
	protected final int topK;

	/**
	 * Constructor.
	 *
	 * @param componentType
	 *            Type of component described by this result holder
	 * @param topK
	 *            size of the top
	 */
	public TopKResultHolder(String componentType, int topK) {
		this.componentType = componentType;
		this.topK = topK;
	}

	/**
	 * Contributes a Top-K result into the holder.
	 *
	 * @param aggregationType
	 *            Timing aggregation type of the result
	 * @param processingStepTiming
	 *            Processing steps of the result
	 * @param topKComponents
	 *            Top-K result.
	 */
	public void contributeResult(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming, List<TimingWithIdentifier> topKComponents) {
		// Results without a group go under DEFAULT_KEY, so a second call replaces the first.
		contributeResult(aggregationType, processingStepTiming, DEFAULT_KEY, topKComponents);
	}

	/**
	 * Contributes a Top-K result into the holder.
	 *
	 * @param aggregationType
	 *            Timing aggregation type of the result
	 * @param processingStepTiming
	 *            Processing steps of the result
	 * @param key
	 *            Key which identifies the group of the result
	 * @param topKComponents
	 *            Top-K result. It replaces any result previously contributed with the same key.
	 */
	public void contributeResult(TimingAggregationType aggregationType,
			ProcessingStepTiming processingStepTiming,
			String key,
			List<TimingWithIdentifier> topKComponents) {
		// Inner maps are created lazily, so only combinations that received a contribution exist.
		// THashMap is not synchronized, so callers must not contribute concurrently.
		THashMap<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>> byAggregationType = topKResult.get(aggregationType);
		if (byAggregationType == null) {
			byAggregationType = new THashMap<>();
			topKResult.put(aggregationType, byAggregationType);
		}

		THashMap<String, List<TimingWithIdentifier>> byProcessingStep = byAggregationType.get(processingStepTiming);
		if (byProcessingStep == null) {
			byProcessingStep = new THashMap<>();
			byAggregationType.put(processingStepTiming, byProcessingStep);
		}

		// A result with the same key replaces the previous list, and the list is kept by
		// reference.
		byProcessingStep.put(key, topKComponents);
	}

	@Override
	public String toString() {
		// No base indentation is used.
		return buildOutput(0);
	}

	/**
	 * Getter.
	 *
	 * @param aggregationType
	 *            Aggregation type
	 * @return Top-K results with the queried aggregation type
	 */
	public THashMap<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>> getByAggregationType(final TimingAggregationType aggregationType) {
		return topKResult.get(aggregationType);
	}

	/**
	 * Getter.
	 *
	 * @param aggregationType
	 *            Aggregation type
	 * @param processingStepTiming
	 *            Processing step type
	 * @return Top-K result with the queried aggregation type AND processing step
	 */
	public THashMap<String, List<TimingWithIdentifier>> getByProcessingStep(final TimingAggregationType aggregationType, final ProcessingStepTiming processingStepTiming) {
		// This throws NullPointerException when nothing was contributed for aggregationType. It
		// returns null when only the step is absent.
		return getByAggregationType(aggregationType).get(processingStepTiming);
	}

	/**
	 * Output builder with indentation
	 *
	 * @param nbBaseIndentation
	 *            Number of base tabulations to apply to all lines of the built output string
	 * @return Built output string
	 */
	public String buildOutput(final int nbBaseIndentation) {
		final StringBuilder sb = new StringBuilder();
		// THashMap iteration order is unspecified, so sections may print in any order.
		this.topKResult.forEachEntry(new TObjectObjectProcedure<TimingAggregationType, THashMap<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>>>() {
			@Override
			public boolean execute(TimingAggregationType aggregationType, THashMap<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>> byAggregationType) {
				byAggregationType.forEachEntry(new TObjectObjectProcedure<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>>() {
					@Override
					public boolean execute(ProcessingStepTiming processingStepTiming, THashMap<String, List<TimingWithIdentifier>> byProcessingStep) {
						sb.append(ContinuousQueryMonitoringUtil.indent(nbBaseIndentation)).append(ContinuousQueryMonitoringUtil.makeTopKTitle(topK, componentType, aggregationType, processingStepTiming));

						// With a single key, the key line is omitted and results indent one level.
						// With several keys, each key is indented one level and its results two.
						// For example, base 1 puts keys at 2 and results at 3.
						final boolean includeKey = byProcessingStep.size() > 1;
						byProcessingStep.forEachEntry(new TObjectObjectProcedure<String, List<TimingWithIdentifier>>() {
							@Override
							public boolean execute(String key, List<TimingWithIdentifier> result) {
								if (includeKey) {
									sb.append(ContinuousQueryMonitoringUtil.indent(nbBaseIndentation + 1)).append(key).append("\n");
									sb.append(ContinuousQueryMonitoringUtil.makeTopKString(nbBaseIndentation + 2, result));
								} else {
									sb.append(ContinuousQueryMonitoringUtil.makeTopKString(nbBaseIndentation + 1, result));
								}
								return true;
							}
						});
						return true;
					}
				});

				return true;
			}
		});

		return sb.toString();
	}

	/**
	 * Getter.
	 *
	 * @return Number of Top-K lists included in this result holder
	 */
	public int getNbResult() {
		// LongAdder serves as a mutable counter the anonymous procedures can capture. For example,
		// LATEST/EVENT with 2 keys plus AVG/EVENT with 1 key gives 3.
		final LongAdder res = new LongAdder();
		this.topKResult.forEachValue(new TObjectProcedure<THashMap<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>>>() {
			@Override
			public boolean execute(THashMap<ProcessingStepTiming, THashMap<String, List<TimingWithIdentifier>>> byAggregationType) {
				byAggregationType.forEachValue(new TObjectProcedure<THashMap<String, List<TimingWithIdentifier>>>() {
					@Override
					public boolean execute(THashMap<String, List<TimingWithIdentifier>> byProcessingStep) {
						res.add(byProcessingStep.size());
						return true;
					}
				});
				return true;
			}
		});
		return res.intValue();
	}
}
