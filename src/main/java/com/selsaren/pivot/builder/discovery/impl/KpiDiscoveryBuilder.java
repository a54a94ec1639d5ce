package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.KpiDiscovery;

/**
 *
 * {@link KpiDiscoveryBuilder} are utilities for JSON kpi discovery.
 *
 */
public class KpiDiscoveryBuilder {
	/** Kpi */
	protected String name;
	/**
	 * Every field is a plain string copied as given; any left unset reaches the discovery as null.
	 */
	protected String caption;
	protected String description;
	protected String measureGroup;
	protected String valueMeasure;
	protected String goalMeasure;
	protected String statusMeasure;
	protected String trendMeasure;
	protected String statusGraphic;
	protected String trendGraphic;
	protected String folder;
	protected String parent;
	protected String weight;
	protected String start;
	protected String expiry;

	/**
	 * Helper to generate Kpi key name.
	 * 
	 * @param name the name.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Helper to generate Kpi key caption.
	 * 
	 * @param caption the caption.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withCaption(String caption) {
		this.caption = caption;
		return this;
	}
	
	/**
	 * Helper to generate Kpi key description.
	 * 
	 * @param desc the desc.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withDescription(String desc) {
		this.description = desc;
		return this;
	}

	/**
	 * Helper to generate Kpi key folder.
	 * 
	 * @param folder the folder.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withFolder(String folder) {
		this.folder = folder;
		return this;
	}

	/**
	 * Helper to generate Kpi key measure group.
	 * 
	 * @param measureGroup the measureGroup.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withMeasureGroup(String measureGroup) {
		this.measureGroup = measureGroup;
		return this;
	}

	/**
	 * Helper to generate Kpi key value measure.
	 * 
	 * @param valueMeasure the valueMeasure.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withValue(String valueMeasure) {
		this.valueMeasure = valueMeasure;
		return this;
	}

	/**
	 * Helper to generate Kpi key goal measure.
	 * 
	 * @param goalMeasure the goalMeasure.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withGoal(String goalMeasure) {
		this.goalMeasure = goalMeasure;
		return this;
	}

	/**
	 * Helper to generate Kpi key status measure.
	 * 
	 * @param statusMeasure the statusMeasure.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withStatus(String statusMeasure) {
		this.statusMeasure = statusMeasure;
		return this;
	}

	/**
	 * Helper to generate Kpi key trend measure.
	 * 
	 * @param trendMeasure the trendMeasure.
	 * @return this.
	 */
	public KpiDiscoveryBuilder withTrend(String trendMeasure) {
		this.trendMeasure = trendMeasure;
		return this;
	}

	/**
	 * Sets the graphic used to present the status value.
	 */
	public KpiDiscoveryBuilder withStatusPresenter(String statusGraphic) {
		this.statusGraphic = statusGraphic;
		return this;
	}
	
	/**
	 * Sets the graphic used to present the trend value.
	 */
	public KpiDiscoveryBuilder withTrendPresenter(String trendGraphic) {
		this.trendGraphic = trendGraphic;
		return this;
	}
	
	/**
	 * The weight is kept as a string and passed on without parsing.
	 */
	public KpiDiscoveryBuilder withWeight(String weight) {
		this.weight = weight;
		return this;
	}
	
	/**
	 * Sets the parent KPI name, kept as given.
	 */
	public KpiDiscoveryBuilder withParent(String parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * Start and expiry are kept as strings and passed on without parsing.
	 */
	public KpiDiscoveryBuilder withStart(String start) {
		this.start = start;
		return this;
	}
	
	public KpiDiscoveryBuilder withExpiry(String expiry) {
		this.expiry = expiry;
		return this;
	}
	
	/**
	 * Build the {@link KpiDiscovery}.
	 * 
	 * @return The {@link KpiDiscovery}.
	 */
	public KpiDiscovery build() {
		// The argument order here differs from the field order. Weight comes before parent, and
		// folder comes straight after description, so a reordering must match the constructor.
		return new KpiDiscovery(name, caption, description, folder,
				measureGroup, valueMeasure, goalMeasure, statusMeasure, trendMeasure,
				statusGraphic, trendGraphic, weight, parent, start, expiry);
	}
}
