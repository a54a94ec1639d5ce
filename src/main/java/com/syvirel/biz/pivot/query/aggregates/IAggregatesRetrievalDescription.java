package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/**
 * Simple descriptor of a basic aggregates retrieval on a cube : it must contain at least a single
 * location and no post processing. Thus, IImmutableLocation are not needed, since user can simply
 * create an ILocation object himself.
 * 
 */
public interface IAggregatesRetrievalDescription {

    /** @return the location of the point to retrieve. */
    ILocation getLocation();

    /** @return the measures required for the point. */
    Collection<? extends IMeasureMember> getMeasures();
}
