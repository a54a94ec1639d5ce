package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.fwk.query.impl.AListQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link IDrillthroughHeadersQuery}.
 * 
 * @see IDrillthroughHeader
 */
public class DrillthroughHeadersQuery extends AListQuery<IDrillthroughHeader> implements IDrillthroughHeadersQuery {

    /** serialVersionUID */
    private static final long serialVersionUID = 8218430469200304303L;
    
	/** The pivot ID */
	protected String pivotId;
    
    /** All the expected measures */
	protected Collection<String> measures;
	
	/** Locations to consider */
	protected Collection<ILocation> locations;

	/** The list of contexts to be set for drillthrough query */
	protected List<? extends IContextValue> contextValues;

	/**
	 * Leaves every field null; setters are expected to fill them.
	 */
	public DrillthroughHeadersQuery() {
		
	}

	/**
	 * Constructor with a single measure.
	 * 
	 * @param measure The single measure
	 */
	public DrillthroughHeadersQuery(String measure) {
		// A null measure gives a null measures collection rather than a singleton holding null;
		// otherwise the set is immutable.
		this(measure != null ?  Collections.singleton(measure) : null);
	}
	
	/**
	 * Constructor with several measures.
	 * 
	 * @param measures The measures
	 */
	public DrillthroughHeadersQuery(Collection<String> measures) {
		this(measures, null);
	}
	
	
	/**
	 * Constructor with measures and locations.
	 * 
	 * @param measures The measures
	 * @param locations The locations to consider
	 */
	public DrillthroughHeadersQuery(Collection<String> measures, Collection<ILocation> locations) {
		// The collections are stored as given, not copied.
		this.measures = measures;
		this.locations = locations;
	}

	/**
	 * Get the pivot ID
	 * @return the ID of the queried pivot.
	 */
	public String getPivotId() {
		return pivotId;
	}

	/**
	 * Setter for the 'pivotId' field. 
	 * @param pivotId
	 */
	public void setPivotId(String pivotId) {
		this.pivotId = pivotId;
	}

	public List<? extends IContextValue> getContextValues() {
		return contextValues;
	}

	public void setContextValues(List<? extends IContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	/**
	 * Get the measures
	 * @return the measures returned by this query
	 */
	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	/**
	 * Setter for the 'measures' field. 
	 * @param measures
	 */
	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	/**
	 * Get the locations
	 * @return The locations to consider
	 */
	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	/**
	 * Setter for the 'locations' field. 
	 * @param locations
	 */
	public void setLocations(Collection<ILocation> locations) {
		this.locations = locations;
	}

	@Override
	public String getType() {
		return "DRILLTHROUGH_HEADERS";
	}

	@Override
	public String toString() {
		// Lists all four fields, any of which may be null.
		return "DrillthroughHeadersQuery [pivotId=" + pivotId + ", locations=" + locations + ", contextValues=" + contextValues + ", measures=" + measures + "]";
	}
}
