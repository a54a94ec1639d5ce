package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.monitoring.IStreamTranslator;
import com.syvirel.biz.pivot.query.IContextualQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.biz.pivot.streaming.IDrillthroughStream;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.query.IQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link IStreamTranslator} interface for
 * {@link IDrillthroughStream}s and {@link DrillthroughQuery}s.
 * 
 */
@QuartetPluginValue(intf = IStreamTranslator.class)
public class DrillthroughStreamTranslator extends AStreamTranslator<IDrillthroughStream> {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 4048853135931900820L;

	/**
	 * Plugin Key
	 */
	protected static final String KEY = "DRILLTHROUGH";

	// Query
	/**
	 * Key in the repository for the formatting indicator
	 */
	protected static final String IS_FORMATTED = "IsFormatted";
	
	/**
	 * Key in the repository for the maximum number of {@link IDrillthroughStream} results
	 */
	protected static final String MAX_RESULTS = "MaxResults";
	
	/**
	 * Key in the repository for the first result index for an {@link IDrillthroughStream}
	 */
	protected static final String FIRST_RESULT_INDEX = "FirstResultIndex";
	
	/**
	 * Key in the repository for the {@link ILocation}s of the {@link DrillthroughQuery}
	 */
	protected static final String LOCATIONS = "Locations";
	
	/**
	 * Key in the repository for the measures
	 */
	protected static final String MEASURES = "Measures";
	
	/**
	 * Key in the repository for the pivot's identifier
	 */
	protected static final String PIVOT_ID = "PivotId";
	
	public String description() {
		return DrillthroughStreamTranslator.class.getName();
	}

	public Object key() {
		return KEY;
	}
	
	public Class<IDrillthroughStream> getStreamInterface() {
		return IDrillthroughStream.class;
	}

	@Override
	public Map<String, Object> encodeQuery(IQuery<?> query) {
		// Only checked when assertions are enabled; otherwise a non drillthrough query fails on
		// the cast below with a ClassCastException.
		assert(query instanceof IDrillthroughQuery): 
			"The underlying query of a "+IDrillthroughStream.class.getSimpleName()+" must a of type "+IDrillthroughQuery.class.getSimpleName();
		
		Map<String, Object> repository = new HashMap<String, Object>();
		
		// Getting the query Information
		IDrillthroughQuery query2 = (IDrillthroughQuery) query;
		
		// Pivot Id
		String pivotId = query2.getPivotId();
		// Null fields are left out of the map instead of stored as null, and decodeQuery treats a
		// missing key as "keep the default".
		if(pivotId != null) {
			repository.put(PIVOT_ID, pivotId);
		}
		
		// Measures
		Collection<String> measures = query2.getMeasures();
		if(measures != null) {
			repository.put(MEASURES, measures);
		}
		
		// Locations
		Collection<ILocation> locations = query2.getLocations();
		if(locations != null) {
			// Locations are stored as their string form, and decodeQuery reads them back as a List
			// of strings.
			repository.put(LOCATIONS, JSONSerialisationUtil.locationsToString(locations));
		}
		
		// First result index
		repository.put(FIRST_RESULT_INDEX, Integer.toString(query2.getFirstResult()));
		
		// Max results
		repository.put(MAX_RESULTS, Integer.toString(query2.getMaxResults()));
		
		// isFormatted indicator
		repository.put(IS_FORMATTED, Boolean.toString(query2.getIsFormatted()));
		
		// Contextual query
		doEncodeQueryContext((IContextualQuery<?>) query2, repository);
		
		return repository;
	}

	@Override
	public IDrillthroughQuery decodeQuery(Map<String, Object> repository) {
		
		// Output query
		DrillthroughQuery query2 = new DrillthroughQuery();
		
		// Pivot Id
		String pivotId = (String) repository.remove(PIVOT_ID);
		if(pivotId != null) {
			query2.setPivotId(pivotId);
		}
		
		// Locations
		List<String> locationDesc = (List<String>) repository.remove(LOCATIONS);
		if(locationDesc != null) {
			query2.setLocations(JSONSerialisationUtil.stringToLocations(locationDesc));
		}
		
		// Measures
		List<String> measures = (List<String>) repository.remove(MEASURES);
		if(measures != null) {
			query2.setMeasures(measures);
		}
		
		// First result index
		String firstResultIndex = (String) repository.remove(FIRST_RESULT_INDEX);
		query2.setFirstResult(firstResultIndex != null ? Integer.valueOf(firstResultIndex) : 0);
		
		// Max results
		String maxResults = (String) repository.remove(MAX_RESULTS);
		// Integer.valueOf throws NumberFormatException on a value that is not a decimal integer;
		// for example "50" gives 50.
		query2.setMaxResults(maxResults != null ? Integer.valueOf(maxResults) : -1);
		
		// isFormatted indicator
		String isFormatted = (String) repository.remove(IS_FORMATTED);
		if(isFormatted != null) {
			query2.setIsFormatted(Boolean.valueOf(isFormatted));
		}
		
		// Context values
		List<IContextValue> values = doDecodeQueryContext(repository);
		if (values != null) {
			query2.setContextValues(values);
		}
		
		return query2;
	}
}
