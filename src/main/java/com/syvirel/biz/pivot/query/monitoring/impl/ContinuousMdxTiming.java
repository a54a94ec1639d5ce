package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * A {@link ContinuousMdxTiming} represents some timings and contextual attributes of a registered MDX query.
 *
 */
public class ContinuousMdxTiming extends AContinuousQueryTiming {

	/** Type of the timing */
	public static final String MDX_TIMING_KEY = "MDX";

	/* The MDX to record */
	protected String mdx;

	/* The contextValues to record */
	protected String[] contextValues;

	/* The timings to record */
	/** The time it took to find the cQueries impacted by the triggering event */
	protected long computeUpdatesTiming = -1;

	/** The time it took to notify new updated cells to the listeners corresponding to the triggering event */
	protected long NotifyUpdatesTiming = -1;

	/** The time it took to compute the impact for this MDX on this triggering event */
	protected long computeImpactTiming = -1;

	/**
	 * Constructor
	 */
	public ContinuousMdxTiming() {
		// The inherited type is set to "MDX" to distinguish these timings from the
		// "GET_AGGREGATES" ones.
		this.type = MDX_TIMING_KEY;
	}

	//<editor-fold desc="Getters and Setter">
	/**
	 * @return the mdx query
	 */
	public String getMdx() {
		return mdx;
	}

	/**
	 * Set the mdx query.
	 * @param mdx to set.
	 */
	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	/**
	 * Returns the contextValues of the MDX query
	 * @return the contextValues of the MDX query
	 */
	public String[] getContextValues() {
		// The array is returned and stored by reference, with no copy.
		return contextValues;
	}

	/**
	 * Sets the contextValues associated to the MDX query
	 * @param contextValues the list of Context Values to set
	 */
	public void setContextValues(String[] contextValues) {
		this.contextValues = contextValues;
	}
	/**
	 * Returns The time it took to compute the impact for this MDX query on this triggering event
	 * @return The time it took to compute the impact for this MDX query on this triggering event
	 */
	public long getComputeImpactTiming() {
		// All three timings start at -1, meaning not set yet, so -1 is distinct from a measured
		// duration of zero.
		return computeImpactTiming;
	}

	/**
	 * Sets The time it took to compute the impact for this MDX query on this triggering event
	 * @param computeImpactTiming The time it took to compute the impact for this MDX query on this triggering event
	 */
	public void setComputeImpactTiming(long computeImpactTiming) {
		this.computeImpactTiming = computeImpactTiming;
	}

	/**
	 * Returns The time it took to find the cQueries impacted by the triggering event
	 * @return The time it took to find the cQueries impacted by the triggering event
	 */
	public long getComputeUpdatesTiming() {
		return computeUpdatesTiming;
	}

	/**
	 * Sets The time it took to find the cQueries impacted by the triggering event
	 * @param computeUpdatesTiming The time it took to find the cQueries impacted by the triggering event
	 */
	public void setComputeUpdatesTiming(long computeUpdatesTiming) {
		this.computeUpdatesTiming = computeUpdatesTiming;
	}

	/**
	 * Returns The time it took to notify new updated cells to the listeners corresponding to the triggering event
	 * @return The time it took to notify new updated cells to the listeners corresponding to the triggering event
	 */
	public long getNotifyUpdatesTiming() {
		return NotifyUpdatesTiming;
	}

	/**
	 * Sets The time it took to notify new updated cells to the listeners corresponding to the triggering event
	 * @param notifyUpdatesTiming The time it took to notify new updated cells to the listeners corresponding to the triggering event
	 */
	public void setNotifyUpdatesTiming(long notifyUpdatesTiming) {
		this.NotifyUpdatesTiming = notifyUpdatesTiming;
	}
	//</editor-fold>
}
