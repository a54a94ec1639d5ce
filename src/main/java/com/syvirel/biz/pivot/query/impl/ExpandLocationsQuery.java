package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.IExpandLocationsQuery;

import java.util.Collection;
import java.util.Collections;

/**
 * Straightforward implementation of an {@link IExpandLocationsQuery},
 * storing locations and measures as simple fields.
 */
public class ExpandLocationsQuery implements IExpandLocationsQuery {

	/** Serial Version UID */
	private static final long serialVersionUID = -4537957042092066379L;

	/** Locations */
	protected Collection<ILocation> locations;

	/** Measures */
	protected Collection<String> measures;

	/**
	 * Constructor for an empty query.
	 */
	public ExpandLocationsQuery(){
		// Immutable empty location set and null measures; use setLocations to give it locations.
		this(Collections.<ILocation> emptySet(), null);
	}

	/**
	 * Constructor.
	 * 
	 * @param locations Locations from which to retrieve the parent locations.
	 */
	public ExpandLocationsQuery(Collection<ILocation> locations) {
		// With null measures the attached query queries contributors.COUNT only.
		this(locations,null);
	}

	/**
	 * Constructor.
	 *
	 * @param locations Locations from which to retrieve the parent locations.
	 * @param measures Measures of interest. If empty or null, only preprocessed measures wil be considered.
	 */
	public ExpandLocationsQuery(Collection<ILocation> locations, Collection<String> measures) {
		super();
		this.locations = locations;
		this.measures = measures;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	/**
	 * @param locations the locations to set
	 */
	public void setLocations(Collection<ILocation> locations) {
		this.locations = locations;
	}

	/**
	 * @param measures the measures to set
	 */
	public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	@Override
	public String getType() {
		// Same type tag that ExpandLocationsAttachedQuery reports.
		return "EXPAND_LOCATIONS";
	}

	@Override
	public String toString() {
		return "ExpandLocationsQuery [locations=" + locations + ", measures=" + measures + "]";
	}
}
