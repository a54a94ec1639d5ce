/*
 * Declares the settings of a pivot cube as one cloneable, validatable description: dimensions,
 * epoch dimension, measures, aggregate provider, continuous query engine, shared contexts,
 * aggregates cache, query and drillthrough executors, and post-processors, each held as a nested
 * description or plugin definition.
 */
package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

public interface IActivePivotDescription extends IDescription, IClone<IActivePivotDescription> {

	String DEFAULT_AGGREGATE_PROVIDER = "BITMAP";

	/* Central Pivot Description */

	IAxisDimensionsDescription getAxisDimensions();

	/**
	 * The distributed sub-interface ignores this setter by default.
	 */
	void setAxisDimensions(IAxisDimensionsDescription axisDimensions);

	/**
	 * Boxed, so it may be null; the distributed sub-interface's default always returns null.
	 */
	Boolean isAutoFactlessHierarchies();

	void setAutoFactlessHierarchies(Boolean enable);

	IEpochDimensionDescription getEpochDimensionDescription();

	void setEpochDimensionDescription(IEpochDimensionDescription epochDimensionDescription);

	IMeasuresDescription getMeasuresDescription();

	void setMeasuresDescription(IMeasuresDescription measuresDescription);

	/* Scalable Cube Manager */

	void setAggregateProvider(IAggregateProviderDefinition aggregateProvider);

	/**
	 * May return null: the distributed sub-interface's default returns null, and its setter does
	 * nothing.
	 */
	IAggregateProviderDefinition getAggregateProvider();

	void setAggregatesContinuousQueryEngine(IPluginDefinition aggregatesContinuousQueryEngine);

	IPluginDefinition getAggregatesContinuousQueryEngine();

	/* Context */

	void setSharedContexts(IContextValuesDescription sharedContexts);

	IContextValuesDescription getSharedContexts();

	/* Query */

	void setAggregatesCacheDescription(IAggregatesCacheDescription aggregatesCacheDescription);

	IAggregatesCacheDescription getAggregatesCacheDescription();

	IPluginDefinition getQueryExecutor();

	void setQueryExecutor(IPluginDefinition executor);

	/* Drillthrough */

	IPluginDefinition getDrillthroughExecutor();

	void setDrillthroughExecutor(IPluginDefinition drillthroughExecutor);

	/* Post-processor */

	void addPostProcessorDescription(IPostProcessorDescription postProcessorDescription);
}
