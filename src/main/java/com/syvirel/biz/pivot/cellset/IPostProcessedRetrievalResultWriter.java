package com.syvirel.biz.pivot.cellset;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayWriter;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.List;

/**
 * Interface used to write value in the built {@link IInternalAggregatesRetrievalResult post processed result}.
 * <p>
 * This writer defines a way to follow a cursor similarly to {@link #next()} method on {@link StateIterator fsm
 * iterator} with {@link #write(ILocation, Object) write} method. The advantage with this approach is that data are only
 * accumulated and stored directly into the flat {@link #getColumn(String) column}.
 * <p>
 *
 * 
 *
 * @see IMeasureMember
 * @see IInternalAggregatesRetrievalResult
 */
public interface IPostProcessedRetrievalResultWriter extends IArrayWriter {

	/**
	 * Scope of the result being written.
	 */
	IScopeLocation getScope();

	/**
	 * @return the result capacity
	 */
	int getCapacity();

	/**
	 * Grows the storage to at least the given capacity and returns the capacity then in effect;
	 * call it before writing past getCapacity().
	 */
	int ensureCapacity(int capacity);

	/**
	 * Adds a point at the end of the resulting {@link ILocationList locations}.
	 *
	 * @param point the point to add
	 * 
	 * @return the absolute index of the added point
	 */
	int addPoint(ILocation point);

	/**
	 * Point already added at a row id returned by addPoint.
	 */
	IPointLocationReader getPoint(int rowID);

	/**
	 * Writes the specified measure value at the specified location.
	 *
	 * @param location the location to used to write the measure value
	 * @param measureValue the measure value
	 */
	void write(ILocation location, Object measureValue);

	/**
	 * Measure whose values the write calls store.
	 */
	IMeasureMember getWritingMeasure();

	/**
	 * Used to Contribute with the specified result.<br>
	 * <p>
	 * All of the locations from the specified result are retrieved,
	 * and the associated values are filled for each of the specified measures.<br>
	 * Consequently all of the values from the specified measures are flat into a single result.
	 * 
	 * @param result the result to contribute
	 */
	void contribute(IIterableAggregatesRetrievalResult result);

	/**
	 * Used to Contribute with all of the specified result. All of the locations from the specified set are retrieved,
	 * and the associated values are filled for each of the specified measures.<br>
	 * Consequently all of the values from the specified measures are flat into a single result.
	 * 
	 * @param results the results to contribute
	 */
	void contributeAll(List<? extends IIterableAggregatesRetrievalResult> results);

	/**
	 * Used to transform and contribute with the specified result.<br>
	 * <p>
	 * All of the locations from the specified result are retrieved,
	 * and the associated values are filled for each of the specified measures.<br>
	 * The transformation uses the provided {@link ITransformProcedure transform procedure} to read the value for the
	 * specified measure ids.<br>
	 * The measure values to pass to the {@link ITransformProcedure transform procedure} can be differ from the flat
	 * measures.<br>
	 * Consequently all of the values from the specified measures are transformer into a single result.
	 * 
	 * @param result the result to contribute
	 * @param updatingMeasureIds the measure ids used to fill the transformation dependencies.
	 * @param transformProcedure the transformation procedure
	 */
	void transformAndContribute(
			IIterableAggregatesRetrievalResult result,
			int[] updatingMeasureIds,
			ITransformProcedure transformProcedure);

	/**
	 * Used to reduce and contribute with the specified result.
	 * <p>
	 * All of the locations from the specified result are retrieved, and the associated values are filled for each of the
	 * specified measures.<br>
	 * The reduction uses the provided {@link ITransformProcedure transform procedure} to read the value for the
	 * specified measure ids.<br>
	 * The measure values to pass to the {@link ITransformProcedure transform procedure} can be differ from the flat
	 * measures.<br>
	 * Consequently all of the values from the specified measures are transformed and reduced into a single result.
	 * 
	 * @param result the result to contribute
	 * @param updatingMeasureIds the measure ids used to fill the transformation dependencies.
	 * @param aggregationFunction the function used to aggregate data at the parent locations
	 * @param transformProcedure the transformation procedure
	 */
	void reduceAndContribute(
			IIterableAggregatesRetrievalResult result,
			int[] updatingMeasureIds,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure);

	/**
	 * Used to aggregate and contribute with all of the specified result.<br>
	 * <p>
	 * The reduction uses the provided {@link IAggregationFunction aggregation function} on the measures of each of the
	 * specified {@link IAggregatesRetrievalResult result}, one after one.<br>
	 * Note that it is possible to combine this method with {@link #contributeAll(List)} and
	 * {@link #contribute(IIterableAggregatesRetrievalResult)}.<br>
	 * Consequently all of the values from the specified measures are transformed and reduced into a single result.
	 * 
	 * @param aggregationFunction the function used to aggregate data at the parent locations
	 * @param apporatedResult the result to contribute
	 */
	void aggregateAndContribute(
			IAggregationFunction aggregationFunction,
			List<? extends IIterableAggregatesRetrievalResult> apporatedResult);

}
