/*
 * Exposes one continuous get-aggregates query to monitoring as string arrays and a text summary.
 * Each getter reads fresh from the query each time it is called. getLocations prints each location
 * with the hierarchical mapping of the pivot's most recent version. getOrCreateQueryInfo joins the
 * locations, measures, additional measures and context values into one text, and getQueryInfo
 * caches that text. Subclasses supply the context values, the MDX and the parent multi-query and
 * context-group strings.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A monitor of a {@link IGetAggregatesContinuousQuery}.
 */
public abstract class AContinuousGAQMonitor extends AContinuousQueryMonitor implements IMonitoredComponent {

	/** The {@link IGetAggregatesContinuousQuery} */
	protected final IGetAggregatesContinuousQuery cQuery;

	/**
	 * Cached summary text: null until getQueryInfo first builds it, then returned as is; nothing
	 * here resets it, so later changes to the query do not show.
	 */
	protected String queryInfo;

	/**
	 * Built once in the static block and shared by every instance; the unmodifiable wrapper keeps
	 * callers of getAvailableOperations from changing it.
	 */
	protected static final List<IOperationInfo> availableOperations;
	static {
		List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();
		_availableOperations.add(new SimpleCallOperationInfo("getMdx", "The parent mdx originating this continuous GAQ (if any)", String.class));
		_availableOperations.add(new SimpleCallOperationInfo("report", "Report all statistics of the continuous GAQ", String.class));
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	/**
	 * Constructs an {@link AContinuousGAQMonitor}.
	 * 
	 * @param cQuery the monitored continuous query
	 */
	public AContinuousGAQMonitor(IGetAggregatesContinuousQuery cQuery) {
		this.cQuery = cQuery;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		// A new fixed-size list is built on every call.
		return Arrays.asList(
				new IProperty[] {
						new Property("Parent MDX query", "Mdx"),
						new Property("Parent continuous MDX query monitor", "MultiQuery"),
						new Property("Context group", "contextGroup"),
						new Property("Context values", "contextValues"),
						new Property("Locations"),
						new Property("Measures"),
						new Property("Additional Measures", "additionalMeasures"),
						new Property("Pivot Id", "pivotId")
				});
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// Has no child components, so monitoring trees stop at this node.
		return Collections.emptyMap();
	}

	/**
	 * @return the location printed
	 */
	public String[] getLocations() {
		Collection<ILocation> locations  = this.cQuery.getUnderlyingQuery().getLocations();
		String[] res = new String[locations.size()];
		// The mapping is looked up again on each call, so locations print against whichever pivot
		// version is newest at that moment.
		IHierarchicalMapping mapping = this.cQuery.getPivot().getMostRecentVersion().getAggregateProvider().getHierarchicalMapping();
		int i = 0;
		for(ILocation location : locations){
			// Array order follows the iteration order of the query's location collection.
			res[i++] = LocationUtil.printLocation(location, mapping);
		}
		return res;
	}

	/**
	 * @return the measures
	 */
	public String[] getMeasures() {
		Collection<String> measures  = this.cQuery.getUnderlyingQuery().getMeasureSelections();
		// A null selection gives an empty array, which lets getOrCreateQueryInfo skip the Measures
		// section by checking the length.
		if(measures == null){
			return new String[0];
		}
		String[] res = new String[measures.size()];
		int i = 0;
		for(String measure : measures){
			res[i++] = measure;
		}
		return res;
	}

	/**
	 * @return the additional measures
	 */
	public String[] getAdditionalMeasures() {
		Collection<IMeasureMemberDescription> measures  = this.cQuery.getUnderlyingQuery().getAdditionalMeasures();
		// As with measures, a null collection gives an empty array rather than null.
		if(measures == null){
			return new String[0];
		}
		String[] res = new String[measures.size()];
		int i = 0;
		for(IMeasureMemberDescription measure : measures){
			res[i++] = measure.getName();
		}
		return res;
	}

	public IGetAggregatesContinuousQuery getQuery() {
		return this.cQuery;
	}

	/**
	 * 
	 * @return the pivotId
	 */
	public String getPivotId() {
		return this.cQuery.getPivotId();
	}

	@Override
	public String getQueryInfo() {
		// Builds the text on the first call only; every later call returns the cached string.
		if(queryInfo == null)
			queryInfo = this.getOrCreateQueryInfo();
		return queryInfo;
	}

	protected String getOrCreateQueryInfo() {
		// Also checks the cache here, so a subclass that calls this method directly reuses the
		// built text.
		if (queryInfo != null) {
			return queryInfo;
		}
		// For a query named Q with one location L and nothing else, the result is "Q:\n" +
		// indent(2) + "Locations:\n" + indent(3) + "L\n". The Locations header is always written,
		// but the other sections appear only when they are non-empty.
		StringBuilder sb = new StringBuilder();
		String indent = ContinuousQueryMonitoringUtil.indent(2);
		String indent2 = ContinuousQueryMonitoringUtil.indent(3);
		sb.append(cQuery.getName()).append(":\n");
		sb.append(indent).append("Locations:\n");
		for (String location : getLocations()) {
			sb.append(indent2).append(location).append("\n");
		}
		String[] measures = getMeasures();
		if (measures.length > 0) {
			sb.append(indent).append("Measures:\n");
			for (String measure : measures) {
				sb.append(indent2).append(measure).append("\n");
			}
		}
		String[] additionalMeasures = getAdditionalMeasures();
		if (additionalMeasures.length > 0) {
			sb.append(indent).append("Additional measures:\n");
			for (String aMeasure : additionalMeasures) {
				sb.append(indent2).append(aMeasure).append("\n");
			}
		}
		// Context values come from the subclass's getContextValues.
		String[] context = getContextValues();
		if (context.length > 0) {
			sb.append(indent).append("Context values:\n");
			for (String ctx : context) {
				sb.append(indent2).append(ctx).append("\n");
			}
		}
		return sb.toString();
	}

	public abstract String getMultiQuery();

	public abstract String getContextGroup();
}
