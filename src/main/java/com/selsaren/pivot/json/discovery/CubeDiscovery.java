package com.selsaren.pivot.json.discovery;

import java.util.List;

/**
 * A cube: its measures, dimensions, KPIs, named sets, default members, context values and
 * measure groups.
 */
public class CubeDiscovery extends ANamedDiscovery {

	/** The measures */
	protected List<MeasureDiscovery> measures;

	/** The dimensions */
	protected List<DimensionDiscovery> dimensions;

	/** The KPIs */
	protected List<KpiDiscovery> kpis;

	/** The named sets */
	protected List<SetDiscovery> sets;

	/** The default members */
	protected List<DefaultMemberDiscovery> defaultMembers;

	/** The context values */
	protected List<JsonContextValue> contextValues;

	/** The measure groups */
	protected List<MeasureGroupDiscovery> measureGroups;

	/** Constructor for serialization */
	public CubeDiscovery() {
	}

	/**
	 * @param name the name
	 * @param caption the caption
	 * @param measures the measures
	 * @param dimensions the dimensions
	 * @param kpis the KPIs
	 * @param sets the named sets
	 * @param defaultMembers the default members
	 * @param contextValues the context values
	 * @param measureGroups the measure groups
	 */
	public CubeDiscovery(String name, String caption, List<MeasureDiscovery> measures, List<DimensionDiscovery> dimensions, List<KpiDiscovery> kpis, List<SetDiscovery> sets, List<DefaultMemberDiscovery> defaultMembers, List<JsonContextValue> contextValues, List<MeasureGroupDiscovery> measureGroups) {
		// All seven lists are held as given, not copied. Any of them may be null, since the
		// no-argument constructor leaves them unset.
		super(name, caption);
		this.measures = measures;
		this.dimensions = dimensions;
		this.kpis = kpis;
		this.sets = sets;
		this.defaultMembers = defaultMembers;
		// These are the flattened key and value pairs of this cube, not the property types listed
		// in JsonDiscovery.
		this.contextValues = contextValues;
		this.measureGroups = measureGroups;
	}

	public List<MeasureDiscovery> getMeasures() {
		return measures;
	}

	public void setMeasures(List<MeasureDiscovery> measures) {
		this.measures = measures;
	}

	public List<DimensionDiscovery> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<DimensionDiscovery> dimensions) {
		this.dimensions = dimensions;
	}

	public List<KpiDiscovery> getKpis() {
		return kpis;
	}

	public void setKpis(List<KpiDiscovery> kpis) {
		this.kpis = kpis;
	}

	/**
	 * Named sets live in a field called sets, so with Jackson's default naming the JSON key is
	 * sets.
	 */
	public List<SetDiscovery> getSets() {
		return sets;
	}

	public void setSets(List<SetDiscovery> sets) {
		this.sets = sets;
	}

	public List<DefaultMemberDiscovery> getDefaultMembers() {
		return defaultMembers;
	}

	public void setDefaultMembers(List<DefaultMemberDiscovery> defaultMembers) {
		this.defaultMembers = defaultMembers;
	}

	public List<JsonContextValue> getContextValues() {
		return contextValues;
	}

	public void setContextValues(List<JsonContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	public List<MeasureGroupDiscovery> getMeasureGroups() {
		return measureGroups;
	}

	public void setMeasureGroups(List<MeasureGroupDiscovery> measureGroups) {
		this.measureGroups = measureGroups;
	}

	@Override
	public String toString() {
		// Null lists print as null and the rest print through their elements' toString, so a large
		// cube gives a long string.
		return "CubeDiscovery [" + "name=" + name + ", " + "caption=" + caption + ", " + "measures=" + measures + ", " + "dimensions=" + dimensions + ", " + "kpis=" + kpis + ", " + "sets=" + sets + ", " + "defaultMembers=" + defaultMembers + ", " + "contextValues=" + contextValues + ", " + "measureGroups=" + measureGroups + "]";
	}
}
