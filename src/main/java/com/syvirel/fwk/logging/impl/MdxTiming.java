/*
 * Records the duration, MDX text and context values of one MDX query, filled in through setters.
 * Unlike the other timings, it has no constructor that sets the inherited type.
 */
package com.syvirel.fwk.logging.impl;

import java.util.Map;

/**
 * Timing for MDX queries
 * 
 */
public class MdxTiming extends ASnapshotQueryTiming {

	public static final String MDX_TIMING_KEY = "MDX";
	public static final String MDX_DRILLTHROUGH_TIMING_KEY = "MDX_DRILLTHROUGH";

	protected long queryTime;
	protected String mdx;
	protected Map<String, String> contextValues;

	public long getQueryTime() {
		return queryTime;
	}

	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public Map<String, String> getContextValues() {
		return contextValues;
	}

	/**
	 * The map is stored by reference as given, so later changes by the caller remain visible here.
	 */
	public void setContextValues(Map<String, String> contextValues) {
		this.contextValues = contextValues;
	}

}
