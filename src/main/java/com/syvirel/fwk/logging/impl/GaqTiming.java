/*
 * Records one aggregates query: its duration, the locations, measures and additional measures
 * requested, the context values in force and the pivot queried. The constructor sets the inherited
 * type to TYPE. Every other field stays null or zero until its setter is called.
 */
package com.syvirel.fwk.logging.impl;

import java.util.Collection;
import java.util.Map;

/**
 * timing for regular aggregate queries
 * 
 */
public class GaqTiming extends ASnapshotQueryTiming {

	public static final String TYPE = "GET_AGGREGATES";

	protected long queryTime;
	protected Collection<String> locations;
	protected Collection<String> measures;
	protected Collection<String> additionalMeasures;
	protected Map<String, String> contextValues;
	protected String pivot;

	public GaqTiming() {
		// Tags each instance with the aggregates query type inherited from ATiming.
		type = TYPE;
	}

	public long getQueryTime() {
		return queryTime;
	}

	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}

	public Collection<String> getLocations() {
		return locations;
	}

	/**
	 * This setter and the other collection and map setters store the reference they are given
	 * without copying it.
	 */
	public void setLocations(Collection<String> locations) {
		this.locations = locations;
	}

	public Collection<String> getMeasures() {
		return measures;
	}

	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	public Collection<String> getAdditionalMeasures() {
		return additionalMeasures;
	}

	public void setAdditionalMeasures(Collection<String> additionalMeasures) {
		this.additionalMeasures = additionalMeasures;
	}

	public String getPivot() {
		return pivot;
	}

	public void setPivot(String pivot) {
		this.pivot = pivot;
	}

	public Map<String, String> getContextValues() {
		return contextValues;
	}

	public void setContextValues(Map<String, String> contextValues) {
		this.contextValues = contextValues;
	}

}
