/*
 * Collects everything known about one cube and turns the raw MDX metadata into discovery objects.
 * withMeasures, withDimensions, withKpis and withSets convert their input as soon as they are
 * called. The default member, context value and measure group lists are kept as the given
 * references. build passes all nine fields to CubeDiscovery, and any field whose with-method was
 * never called is passed as null. Calling a with-method again replaces the earlier value for that
 * field.
 */
package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.CubeDiscovery;
import com.selsaren.pivot.json.discovery.DefaultMemberDiscovery;
import com.selsaren.pivot.json.discovery.DimensionDiscovery;
import com.selsaren.pivot.json.discovery.JsonContextValue;
import com.selsaren.pivot.json.discovery.KpiDiscovery;
import com.selsaren.pivot.json.discovery.MeasureDiscovery;
import com.selsaren.pivot.json.discovery.MeasureGroupDiscovery;
import com.selsaren.pivot.json.discovery.SetDiscovery;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Cube.
 */
public class CubeDiscoveryBuilder {

    /** The display name of a Cube. */
    protected String name;
    /** The short description of a Cube. */
    protected String caption;
    /** List of measure descriptions */
    protected List<MeasureDiscovery> measures;
    /** List of dimension descriptions */
    protected List<DimensionDiscovery> dimensions;
    /** Kpis associated to cube */
    protected List<KpiDiscovery> kpis;
    /** List of descriptions of available {@link SetDiscovery} */
    protected List<SetDiscovery> sets;
    /** Default member */
    protected List<DefaultMemberDiscovery> defaultMembers;
    /** Context values */
    protected List<JsonContextValue> contextValues;
    /** Measure groups */
    protected List<MeasureGroupDiscovery> measureGroups;

	/**
     * @param id The display name of a Cube.
	 */
	public CubeDiscoveryBuilder withName(String id) {
		this.name = id;
		return this;
	}

	/**
	 * @param caption The short description of a Cube.
	 */
	public CubeDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}

	public CubeDiscoveryBuilder withMeasures(List<IMdxFixedMember> measures) {
		// The result is presized to the input and keeps the same measure order. An empty input
		// gives an empty, non-null list.
		List<MeasureDiscovery> builtMeasures = new ArrayList<MeasureDiscovery>(measures.size());
		for (IMdxFixedMember measure : measures) {

			// The formatter is taken from the cube that owns each measure, not passed in. Labels
			// therefore follow whichever cube the measure belongs to.
			ICubeFormatter cubeFormatter = measure.getHierarchy().getCube().getCubeFormatter();

			String name = measure.getName();
			String caption = PivotXmlaUtil.getCaption(measure);
			String description = PivotXmlaUtil.getDescription(measure, null, cubeFormatter);
			String formatString = PivotXmlaUtil.getFormatString(measure);
			String folder = PivotXmlaUtil.getFolderCaption(measure, cubeFormatter);
			String measureGroup = PivotXmlaUtil.getMeasureGroup(measure);
			String expression = PivotXmlaUtil.getExpression(measure);
			boolean visible = PivotXmlaUtil.isVisible(measure);
			String type = PivotXmlaUtil.getType(measure);

			MeasureDiscovery measureDiscovery = new MeasureDiscoveryBuilder()
					.withName(name)
					.withCaption(caption)
					.withDescription(description)
					.withFormatString(formatString)
					.withFolder(folder)
					.withType(type)
					.withExpression(expression)
					.withVisible(visible)
					.withMeasureGroup(measureGroup)
					.build();

			builtMeasures.add(measureDiscovery);
		}

		this.measures = builtMeasures;
		return this;
	}

	public CubeDiscoveryBuilder withDimensions(ICubeFormatter cubeFormatter, List<IMdxDimension> axisDims) {

		List<DimensionDiscovery> dimensions = new ArrayList<DimensionDiscovery>();
		for (IMdxDimension dim : axisDims) {

			List<IMdxHierarchy> hiers = new ArrayList<>();
			// The hierarchies are collected by index, so they keep the order in which the
			// dimension reports them.
			for (int i = 0; i < dim.getHierarchyCount(); i++) {
				hiers.add(dim.getHierarchy(i));
			}

			String name = dim.getName();
			String caption = cubeFormatter.getDimensionCaption(name);
			String desc = PivotXmlaUtil.getDescription(dim.getDimensionInfo(), null, cubeFormatter);
			Set<String> group = dim.getDimensionInfo().getGroups();
			// An empty group set is passed as null, not as an empty set, so dimensions that belong
			// to no measure group carry no group value at all.
			DimensionDiscovery dimension = new DimensionDiscoveryBuilder()
					.withName(name)
					.withCaption(caption)
					.withDescription(desc)
					.withType(dim.getDimensionInfo().getDimensionType())
					.withDefaultHierarchy(dim.getDefaultHierarchy().getName())
					.withVisible(dim.getDimensionInfo().isVisible())
					.withMeasureGroup(group.isEmpty() ? null : group)
					.withHierarchies(hiers)
					.build();

			dimensions.add(dimension);
		}
		this.dimensions = dimensions;
		return this;
	}

	public CubeDiscoveryBuilder withKpis(ICubeFormatter cubeFormatter, List<IKpiDescription> kpis) {

		List<KpiDiscovery> builtKpis = new ArrayList<KpiDiscovery>();
		for (IKpiDescription rawKpi : kpis) {
			// Each raw description is wrapped in the adapter, and all KPI fields below are read
			// through it.
			KpiMdxAdapter kpi = new KpiMdxAdapter(rawKpi);

			String caption = PivotXmlaUtil.getCaption(cubeFormatter, kpi);
			String folder = cubeFormatter.getFolderCaption(kpi.getDisplayFolder());
			// Only the value is read without a null check, so each KPI must have a value. Goal,
			// status and trend are optional; when one is missing, its expression and its graphic
			// become null.
			KpiDiscoveryBuilder builder = new KpiDiscoveryBuilder()
					.withName(kpi.getUniqueName())
					.withCaption(caption)
					.withDescription(kpi.getDescription())
					.withFolder(folder)
					.withMeasureGroup(kpi.getMeasureGroup())
					.withValue(kpi.getValue().getExpression())
					.withGoal(kpi.getGoal() != null ? kpi.getGoal().getExpression() : null)
					.withStatus(kpi.getStatus() != null ? kpi.getStatus().getExpression() : null)
					.withTrend(kpi.getTrend() != null ? kpi.getTrend().getExpression() : null)
					.withStatusPresenter(kpi.getStatus() != null ? kpi.getStatus().getGraphic() : null)
					.withTrendPresenter(kpi.getTrend() != null ? kpi.getTrend().getGraphic() : null)
					.withWeight(kpi.getWeight())
					.withParent(kpi.getParent());

			// Start and expiry are read only when the KPI has a during part. Otherwise they are
			// never set on the builder.
			if (kpi.getDuring() != null) {
				builder.withStart(kpi.getStart().getExpression())
					.withExpiry(kpi.getExpiry().getExpression());
			}
			KpiDiscovery builtKpi = builder.build();
			builtKpis.add(builtKpi);
		}
		this.kpis = builtKpis;
		return this;
	}

	/**
	 * @param sets
	 * @param cubeFormatter
	 */
	public CubeDiscoveryBuilder withSets(ICubeFormatter cubeFormatter, List<IMdxNamedSet> sets) {

		List<SetDiscovery> builtSets = new ArrayList<SetDiscovery>();
		for (IMdxNamedSet set : sets) {

			String name = set.getName();
			// The expression is read from the set's "qfs_statement" property through the utility,
			// with the set's name passed as the last argument.
			String expression = PivotXmlaUtil.extractStringProperty(set, "qfs_statement", set.getName());
			String caption = PivotXmlaUtil.getCaption(set, cubeFormatter);
			String desc = PivotXmlaUtil.getDescription(set, null, cubeFormatter);
			String folder = PivotXmlaUtil.getFolderCaption(set, cubeFormatter);

			SetDiscovery builtSet = new SetDiscoveryBuilder()
					.withName(name)
					.withCaption(caption)
					.withDescription(desc)
					.withExpression(expression)
					.withFolder(folder)
					.build();

			builtSets.add(builtSet);
		}
		this.sets = builtSets;
		return this;
	}

	public CubeDiscoveryBuilder withDefaultMembers(List<DefaultMemberDiscovery> defaultMembers) {
		this.defaultMembers = defaultMembers;
		return this;
	}

	public CubeDiscoveryBuilder withContextValues(List<JsonContextValue> contextValues) {
		this.contextValues = contextValues;
		return this;
	}

	public CubeDiscoveryBuilder withMeasureGroups(List<MeasureGroupDiscovery> measureGroups) {
		this.measureGroups = measureGroups;
		return this;
	}

	public CubeDiscovery build() {
		return new CubeDiscovery(this.name, this.caption, this.measures, this.dimensions, this.kpis, this.sets,
				this.defaultMembers, this.contextValues, this.measureGroups);
	}

}
