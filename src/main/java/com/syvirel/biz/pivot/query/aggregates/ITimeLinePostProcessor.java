package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

/**
 * Interface for post processors capable of adding new axis members (aka locations).
 * 
 *
 * @param <OutputType> the type of aggregated values
 */
public interface ITimeLinePostProcessor<OutputType> extends  IPartitionedPostProcessor<OutputType> {

	/**
	 * @return the idx of the hierarchy used as time line
	 */
	public int getTimeHierarchyIdx();
	
	/**
	 * Computes the required locations for the requested location.
	 * 
	 * @param requestedLocation 
	 * @param previousAggregateResults
	 * @param currentAggregateResults
	 *  
	 * @return Returns a list containing, for each hierarchy of the cube, whether the requiredLocation (if any) has 
	 * the all member corresponding to the requested location
	 */
	public Object[] computeRequiredLocations(ILocation requestedLocation, Collection<Object[]> previousAggregateResults, Collection<ILocation> currentAggregateResults);
	
	/**
	 * Builds the reference time line
	 * 
	 * @param tuples
	 * 
	 * @return the ordered time line values in ascending or descending order depending on the post-processing property.
	 */
	public SortedSet<IAxisMember> buildReferenceTimeLine(List<Object[]> tuples);
	
	/**
	 * @return the comparator used to order time values
	 */
	public Comparator<Object> getTimeComparator();
	
	/**
	 * @return the position type
	 * @see PositionTypes
	 */
	public PositionTypes getPositionType();
	
	/**
	 * Types of positions 
	 *
	 */
	enum PositionTypes{
		// previous in the stream 
		PREVIOUS_STREAM,
		// current  in the stream
		CURRENT_STREAM;
	}
}
