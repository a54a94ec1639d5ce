package com.syvirel.biz.pivot.query.monitoring.impl;

import java.util.Collection;

/**
 * A {@link ContinuousGaqTiming} represents some timings and contextual attributes of a registered GAQ.
 */
public class ContinuousGaqTiming extends AContinuousQueryTiming {

	/** Type of the timing */
	public static final String TYPE = "GET_AGGREGATES";

	/* The timings to record */
	/** The time it took to find the cQueries impacted by the triggering event */
	protected long computeUpdatesTiming = -1;

	/** The time it took to notify new updated cells to the listeners corresponding to the triggering event */
	protected long NotifyUpdatesTiming = -1;

	/** The time it took to compute the impact for this GAQ on this triggering event */
	protected long computeImpactTiming = -1;

	/* The attributes to record */
	protected Collection<String> locations;
	/**
	 * The setters store the given collections and arrays without copying, so later changes by the
	 * caller show through the getters.
	 */
	protected Collection<String> measures;
	protected Collection<String> additionalMeasures;
	protected String[] contextValues;
	protected String pivot;
	protected String mdx; // The MDX represented by the GAQ

	/**
	 * Constructor
	 *
	 */
	public ContinuousGaqTiming() {
		// The inherited type is set to "GET_AGGREGATES" so that these timings can be told apart
		// from ContinuousMdxTiming, which uses "MDX".
		this.type = TYPE;
	}

	//<editor-fold desc="Getters and Setter">
	/**
	 * Returns The time it took to compute the impact for this GAQ on this triggering event
	 * 
	 * @return The time it took to compute the impact for this GAQ on this triggering event
	 */
	public long getComputeImpactTiming() {
		// All three timings start at -1, so a value of -1 means "not set" rather than a measured
		// duration.
		return computeImpactTiming;
	}

	/**
	 * Sets The time it took to compute the impact for this GAQ on this triggering event
	 * 
	 * @param computeImpactTiming The time it took to compute the impact for this GAQ on this triggering event
	 */
	public void setComputeImpactTiming(long computeImpactTiming) {
		this.computeImpactTiming = computeImpactTiming;
	}

	/**
	 * Returns The time it took to find the cQueries impacted by the triggering event
	 * 
	 * @return The time it took to find the cQueries impacted by the triggering event
	 */
	public long getComputeUpdatesTiming() {
		return computeUpdatesTiming;
	}

	/**
	 * Sets The time it took to find the cQueries impacted by the triggering event
	 * 
	 * @param computeUpdatesTiming The time it took to find the cQueries impacted by the triggering event
	 */
	public void setComputeUpdatesTiming(long computeUpdatesTiming) {
		this.computeUpdatesTiming = computeUpdatesTiming;
	}

	/**
	 * Returns The time it took to notify new updated cells to the listeners corresponding to the triggering event
	 * 
	 * @return The time it took to notify new updated cells to the listeners corresponding to the triggering event
	 */
	public long getNotifyUpdatesTiming() {
		// Backed by the field NotifyUpdatesTiming; this getter and its setter are the only
		// accessors shown.
		return NotifyUpdatesTiming;
	}

	/**
	 * Sets The time it took to notify new updated cells to the listeners corresponding to the triggering event
	 * 
	 * @param notifyUpdatesTiming
	 */
	public void setNotifyUpdatesTiming(long notifyUpdatesTiming) {
		this.NotifyUpdatesTiming = notifyUpdatesTiming;
	}

	/**
	 * @return the Collection of locations (levels)
	 */
	public Collection<String> getLocations() {
		return locations;
	}

	/**
	 * Set the Collection of locations (levels)
	 * 
	 * @param locations
	 */
	public void setLocations(Collection<String> locations) {
		this.locations = locations;
	}

	/**
	 * @return the Collection of measures
	 */
	public Collection<String> getMeasures() {
		return measures;
	}

	/**
	 * Set the Collection of measures
	 * 
	 * @param measures
	 */
	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	/**
	 * @return the Collection of additional measures
	 */
	public Collection<String> getAdditionalMeasures() {
		return additionalMeasures;
	}

	/**
	 * Set the Collection of additional measures
	 * 
	 * @param additionalMeasures
	 */
	public void setAdditionalMeasures(Collection<String> additionalMeasures) {
		this.additionalMeasures = additionalMeasures;
	}

	/**
	 * return the context values of the query
	 * 
	 * @return the context values of the query
	 */
	public String[] getContextValues() {
		return contextValues;
	}

	/**
	 * Set the context values of the query
	 * 
	 * @param contextValues
	 */
	public void setContextValues(String[] contextValues) {
		this.contextValues = contextValues;
	}

	/**
	 * Returns the pivot where the query was registered
	 * 
	 * @return the pivot where the query was registered
	 */
	public String getPivot() {
		return pivot;
	}

	/**
	 * Set the pivot where the query was registered
	 * 
	 * @param pivot
	 */
	public void setPivot(String pivot) {
		this.pivot = pivot;
	}

	/**
	 * Returns the mdx identifying this GAQ
	 * 
	 * @return the mdx identifying this GAQ
	 */
	public String getMdx() {
		return mdx;
	}

	/**
	 * Sets the mdx identifying this GAQ
	 * 
	 * @param mdx
	 */
	public void setMdx(String mdx) {
		this.mdx = mdx;
	}
	//</editor-fold>
}
