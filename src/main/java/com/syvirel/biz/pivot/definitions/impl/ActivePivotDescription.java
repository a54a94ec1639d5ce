package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionsDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IContextValuesDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.impl.jaxb.AggregateProviderDefinitionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.ContextsAdapter;
import com.syvirel.biz.pivot.impl.jaxb.DimensionsAdapter;
import com.syvirel.biz.pivot.impl.jaxb.EpochDimensionDescriptionAdapter;
import com.syvirel.biz.pivot.impl.jaxb.MeasuresAdapter;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IActivePivotDescription}: the dimensions, measures, aggregate
 * provider, shared contexts and engines of a cube.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "activePivotDescription")
@XmlType(name = "activePivotDescription")
public class ActivePivotDescription implements IActivePivotDescription {
	private static final long serialVersionUID = -4520532932187815357L;

	/** Plugin key of the default query executor. */
	public static final String DEFAULT_QUERY_EXECUTOR = "BASE";

	/** Plugin key of the default drillthrough executor. */
	public static final String DEFAULT_DRILLTHROUGH_EXECUTOR = "BASE";

	/** Plugin key of the default continuous query engine. */
	public static final String DEFAULT_CONTINUOUS_QUERY_ENGINE = "SYNC";

	/** The axis dimensions. */
	@XmlElement(name = "axisDimensions")
	@XmlJavaTypeAdapter(DimensionsAdapter.class)
	protected IAxisDimensionsDescription axisDimensions;

	/** Whether hierarchies on stores other than the base store are made factless. */
	@XmlAttribute(name = "autoFactlessHierarchies")
	protected Boolean autoFactlessHierarchies;

	/** The epoch dimension. */
	@XmlElement(name = "epochDimension")
	@XmlJavaTypeAdapter(EpochDimensionDescriptionAdapter.class)
	protected IEpochDimensionDescription epochDimensionDescription;

	/** The measures. */
	@XmlElement(name = "measures")
	@XmlJavaTypeAdapter(MeasuresAdapter.class)
	protected IMeasuresDescription measuresDescription;

	/** The aggregate provider. */
	@XmlElement(name = "aggregateProvider")
	@XmlJavaTypeAdapter(AggregateProviderDefinitionAdapter.class)
	protected IAggregateProviderDefinition aggregateProvider;

	/** The continuous query engine. */
	@XmlElement(name = "aggregatesContinuousQueryEngine", type = PluginDefinition.class)
	protected IPluginDefinition aggregatesContinuousQueryEngine;

	/** The context values shared by the users of the cube. */
	@XmlElement(name = "sharedContexts")
	@XmlJavaTypeAdapter(ContextsAdapter.class)
	protected IContextValuesDescription sharedContexts;

	/** The aggregates cache. */
	@XmlElement(name = "aggregatesCache", type = AggregatesCacheDescription.class)
	protected IAggregatesCacheDescription aggregatesCacheDescription;

	/** The query executor. */
	@XmlElement(name = "queryExecutor", type = PluginDefinition.class)
	protected IPluginDefinition queryExecutor;

	/** The drillthrough executor. */
	@XmlElement(name = "drillthroughExecutor", type = PluginDefinition.class)
	protected IPluginDefinition drillthroughExecutor;

	/** Builds an empty description. */
	public ActivePivotDescription() {
	}

	/**
	 * Fills what a description leaves out with the defaults: each dimension gets at least one
	 * hierarchy and each hierarchy at least one level, hierarchies have an all member unless told
	 * otherwise, and the measures, epoch dimension, aggregate provider, shared contexts,
	 * aggregates cache and engines get their default descriptions.
	 *
	 * @param description the description to complete, changed in place
	 */
	public static void postProcess(IActivePivotDescription description) {
		// A null description is ignored rather than rejected.
		if (null == description) {
			return;
		}

		// A distributed description has no axis dimensions of its own.
		final IAxisDimensionsDescription dimensions = description.getAxisDimensions();
		// A dimensions description whose value list is null is skipped the same way as an absent
		// one.
		if (null != dimensions && null != dimensions.getValues()) {
			for (IAxisDimensionDescription dimension : dimensions.getValues()) {
				postProcessDimension(dimension);
			}
		}

		// Every step below only fills a slot that is null. Running postProcess twice therefore
		// changes nothing, and values the description already sets are kept.
		if (null == description.getMeasuresDescription()) {
			description.setMeasuresDescription(new MeasuresDescription());
		}
		if (null == description.getEpochDimensionDescription()) {
			description.setEpochDimensionDescription(new EpochDimensionDescription());
		}
		// The aggregate provider gets a default only when axis dimensions exist. A description
		// without them keeps a null provider.
		if (null != dimensions && null == description.getAggregateProvider()) {
			description.setAggregateProvider(new AggregateProviderDefinition(DEFAULT_AGGREGATE_PROVIDER));
		}
		if (null == description.getAggregatesContinuousQueryEngine()) {
			description.setAggregatesContinuousQueryEngine(new PluginDefinition(DEFAULT_CONTINUOUS_QUERY_ENGINE));
		}
		if (null == description.getSharedContexts()) {
			description.setSharedContexts(new ContextValuesDescription());
		}
		if (null == description.getAggregatesCacheDescription()) {
			description.setAggregatesCacheDescription(new AggregatesCacheDescription());
		}
		if (null == description.getQueryExecutor()) {
			description.setQueryExecutor(new PluginDefinition(DEFAULT_QUERY_EXECUTOR));
		}
		if (null == description.getDrillthroughExecutor()) {
			description.setDrillthroughExecutor(new PluginDefinition(DEFAULT_DRILLTHROUGH_EXECUTOR));
		}
	}

	/**
	 * Completes a dimension: a dimension without hierarchy gets one, named after it, made of its
	 * levels (or of one level named after it); a hierarchy without level gets one named after it;
	 * hierarchies have an all member unless told otherwise.
	 *
	 * @param dimension the dimension to complete
	 */
	protected static void postProcessDimension(IAxisDimensionDescription dimension) {
		// The dimension name is used for both the generated hierarchy and its only level. For
		// example, a dimension "Currency" with no hierarchy and no level gets hierarchy "Currency"
		// with level "Currency".
		final String name = dimension.getName();
		if (null == dimension.getHierarchies() || dimension.getHierarchies().isEmpty()) {
			final AxisHierarchyDescription hierarchy = new AxisHierarchyDescription(name);
			if (null == dimension.getLevels() || dimension.getLevels().isEmpty()) {
				// The singleton list is immutable, so adding a level to it later throws
				// UnsupportedOperationException.
				hierarchy.setLevels(Collections.singletonList(new AxisLevelDescription(name)));
			} else {
				// The dimension's own list object goes to the hierarchy. The dimension then gets a
				// fresh empty list below, so the levels end up only under the hierarchy.
				hierarchy.setLevels(dimension.getLevels());
			}
			// An invisible dimension gives an invisible generated hierarchy. A visible one leaves
			// the hierarchy's own default.
			if (!dimension.isVisible()) {
				hierarchy.setVisible(false);
			}
			final List<IAxisHierarchyDescription> hierarchies = new ArrayList<IAxisHierarchyDescription>(1);
			hierarchies.add(hierarchy);
			dimension.setHierarchies(hierarchies);
			dimension.setLevels(new ArrayList<IAxisLevelDescription>());
		}
		// This loop also covers the generated hierarchy. Its levels are already set, so only its
		// all-member flag can change.
		for (IAxisHierarchyDescription hierarchy : dimension.getHierarchies()) {
			if (null == hierarchy.getLevels() || hierarchy.getLevels().isEmpty()) {
				// This default level list is immutable as well.
				hierarchy.setLevels(Collections.singletonList(new AxisLevelDescription(hierarchy.getName())));
			}
			// Null means unset, so an explicit FALSE is kept.
			if (null == hierarchy.isAllMembersEnabled()) {
				hierarchy.setAllMembersEnabled(Boolean.TRUE);
			}
		}
	}

	@Override
	public IAxisDimensionsDescription getAxisDimensions() {
		return axisDimensions;
	}

	@Override
	public void setAxisDimensions(IAxisDimensionsDescription axisDimensions) {
		this.axisDimensions = axisDimensions;
	}

	@Override
	public Boolean isAutoFactlessHierarchies() {
		// The field stays null when unset, so the attribute is left out of the XML, while readers
		// still see FALSE.
		return autoFactlessHierarchies == null ? Boolean.FALSE : autoFactlessHierarchies;
	}

	@Override
	public void setAutoFactlessHierarchies(Boolean enable) {
		this.autoFactlessHierarchies = enable;
	}

	@Override
	public IEpochDimensionDescription getEpochDimensionDescription() {
		return epochDimensionDescription;
	}

	@Override
	public void setEpochDimensionDescription(IEpochDimensionDescription epochDimensionDescription) {
		this.epochDimensionDescription = epochDimensionDescription;
	}

	@Override
	public IMeasuresDescription getMeasuresDescription() {
		return measuresDescription;
	}

	@Override
	public void setMeasuresDescription(IMeasuresDescription measuresDescription) {
		this.measuresDescription = measuresDescription;
	}

	@Override
	public void setAggregateProvider(IAggregateProviderDefinition aggregateProvider) {
		this.aggregateProvider = aggregateProvider;
	}

	@Override
	public IAggregateProviderDefinition getAggregateProvider() {
		return aggregateProvider;
	}

	@Override
	public void setAggregatesContinuousQueryEngine(IPluginDefinition aggregatesContinuousQueryEngine) {
		this.aggregatesContinuousQueryEngine = aggregatesContinuousQueryEngine;
	}

	@Override
	public IPluginDefinition getAggregatesContinuousQueryEngine() {
		return aggregatesContinuousQueryEngine;
	}

	@Override
	public void setSharedContexts(IContextValuesDescription sharedContexts) {
		this.sharedContexts = sharedContexts;
	}

	@Override
	public IContextValuesDescription getSharedContexts() {
		return sharedContexts;
	}

	@Override
	public void setAggregatesCacheDescription(IAggregatesCacheDescription aggregatesCacheDescription) {
		this.aggregatesCacheDescription = aggregatesCacheDescription;
	}

	@Override
	public IAggregatesCacheDescription getAggregatesCacheDescription() {
		return aggregatesCacheDescription;
	}

	@Override
	public IPluginDefinition getQueryExecutor() {
		return queryExecutor;
	}

	@Override
	public void setQueryExecutor(IPluginDefinition executor) {
		this.queryExecutor = executor;
	}

	@Override
	public IPluginDefinition getDrillthroughExecutor() {
		return drillthroughExecutor;
	}

	@Override
	public void setDrillthroughExecutor(IPluginDefinition drillthroughExecutor) {
		this.drillthroughExecutor = drillthroughExecutor;
	}

	@Override
	public void addPostProcessorDescription(IPostProcessorDescription postProcessorDescription) {
		// The measures are created on demand, so a post-processor can be added before postProcess
		// has run.
		if (null == measuresDescription) {
			measuresDescription = new MeasuresDescription();
		}
		// Building a new list keeps this working when the current list is unmodifiable. The
		// current list must not be null, since the ArrayList copy constructor throws
		// NullPointerException on null.
		final List<IPostProcessorDescription> postProcessors = new ArrayList<IPostProcessorDescription>(
				measuresDescription.getPostProcessorsDescription());
		postProcessors.add(postProcessorDescription);
		measuresDescription.setPostProcessorsDescription(postProcessors);
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Parts that are absent are skipped, not rejected. The engines and executors are not
		// validated here.
		if (null != axisDimensions) {
			axisDimensions.validate(arguments);
		}
		if (null != measuresDescription) {
			measuresDescription.validate(arguments);
		}
		if (null != epochDimensionDescription) {
			epochDimensionDescription.validate(arguments);
		}
		if (null != aggregateProvider) {
			aggregateProvider.validate(arguments);
		}
		if (null != sharedContexts) {
			sharedContexts.validate(arguments);
		}
		if (null != aggregatesCacheDescription) {
			aggregatesCacheDescription.validate(arguments);
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// The imports of the dimensions, measures and contexts wait on those descriptions.
		final List<IUnresolvedImport> imports = new ArrayList<IUnresolvedImport>();
		if (null != axisDimensions) {
			imports.addAll(axisDimensions.getUnresolvedImports());
		}
		if (null != measuresDescription) {
			imports.addAll(measuresDescription.getUnresolvedImports());
		}
		if (null != sharedContexts) {
			imports.addAll(sharedContexts.getUnresolvedImports());
		}
		return imports;
	}

	@Override
	public ActivePivotDescription clone() {
		try {
			// super.clone is shallow. The continuous query engine, shared contexts, query executor
			// and drillthrough executor stay the same objects in both copies. Only the parts below
			// are replaced.
			final ActivePivotDescription clone = (ActivePivotDescription) super.clone();
			if (null != measuresDescription) {
				clone.measuresDescription = measuresDescription.clone();
			}
			if (null != epochDimensionDescription) {
				clone.epochDimensionDescription = epochDimensionDescription.clone();
			}
			if (null != aggregateProvider) {
				clone.aggregateProvider = (IAggregateProviderDefinition) aggregateProvider.clone();
			}
			if (null != aggregatesCacheDescription) {
				clone.aggregatesCacheDescription = aggregatesCacheDescription.clone();
			}
			if (null != axisDimensions) {
				// The dimensions are rebuilt as an AxisDimensionsDescription whatever their
				// original type, with each dimension cloned. Unlike in postProcess, getValues must
				// not be null here.
				final AxisDimensionsDescription dims = new AxisDimensionsDescription();
				final List<IAxisDimensionDescription> values = new ArrayList<IAxisDimensionDescription>();
				for (IAxisDimensionDescription dimension : axisDimensions.getValues()) {
					values.add(dimension.clone());
				}
				dims.addValues(values);
				clone.axisDimensions = dims;
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			// The checked exception is rethrown unchecked so that clone keeps a plain signature.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [axisDimensions=" + axisDimensions + ", measures=" + measuresDescription
				+ ", epochDimension=" + epochDimensionDescription + ", aggregateProvider=" + aggregateProvider + "]";
	}
}
