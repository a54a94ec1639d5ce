/*
 * Describes an aggregates retrieval whose location is an IScopeLocation, paired with a collection
 * of measures held in the fields inherited from AggregatesRetrievalDescription. The typed
 * constructors accept only an IScopeLocation, which is what lets getLocation narrow its return
 * type with a cast.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;

/**
 * @hidden
 *
 */
public class ScopedAggregatesRetrievalDescription 
		extends AggregatesRetrievalDescription 
		implements IScopedAggregatesRetrievalDescription {

	/**
	 * Empty constructor needed for Externlizable implementation.
	 */
	public ScopedAggregatesRetrievalDescription(){
		// Nothing 
	}
	
	/**
	 * @param location
	 * @param measures
	 */
	public ScopedAggregatesRetrievalDescription(IScopeLocation location, Collection<? extends IMeasureMember> measures) {
		// Both fields are inherited and assigned directly; the collection is not copied, so later
		// changes a caller makes to it are seen here.
		this.location = location;
		this.measures = measures;
	}
	
	/**
	 * @param location
	 * @param measure
	 */
	public ScopedAggregatesRetrievalDescription(IScopeLocation location, IMeasureMember measure) {
		// Wraps the single measure in an immutable one-element set.
		this(location, Collections.singleton(measure));
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDescription#getLocation()
	 */
	@Override
	public IScopeLocation getLocation() {
		// The cast holds for instances built by the typed constructors; a null location casts to
		// null.
		return (IScopeLocation)location;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("TODO");
	}
	
	
	
}
