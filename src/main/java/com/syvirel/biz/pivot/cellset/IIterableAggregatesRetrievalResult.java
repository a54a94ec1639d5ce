package com.syvirel.biz.pivot.cellset;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.ITable;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Interface for simple result structures obtained through a direct query on the cube (the
 * {@link IIterableAggregatesRetrievalResult}). Contains aggregate locations and their measure values.<br>
 * <p>
 * The {@link IIterableAggregatesRetrievalResult} is a wrapper around a {@link ITable table}, with
 * additional specialized access methods:
 * <ul>
 * <li>No location list, location are retrieved by their table row index. The table rows are however exposed.
 * <li>Locations are accessible through the {@link IIterableAggregatesRetrievalResult} object itself.
 * <li>Requesting column names is equivalent to requesting measures.
 * </ul>
 *
 * 
 * @see IScopedCellSet
 */
public interface IIterableAggregatesRetrievalResult extends ITable {

	/**
	 * @return the scope used to compute this result
	 */
	IScopeLocation getScope();

	/**
	 * @return the hierarchical mapping used to retrieve this result
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/** Returns the set of measures contained in this result. */
	Set<String> getMeasures();

	/**
	 * True when the result has no rows; loops then run zero times.
	 */
	boolean isEmpty();

	/**
	 * Used to get the internal measure id mapping of a measure
	 * 
	 * @param measure measure
	 * @return the id of the measure in the array returned by getColumn(id) or -1 if it doesn't exist
	 */
	int getMeasureId(String measure);

	/**
	 * Used to get the internal measure id mapping of a measure.
	 * 
	 * @param measures measures
	 * @return the id of the measure in the array returned by getColumn(id) or -1 if it doesn't exist
	 * @throws IllegalArgumentException if not all measures can be found
	 */
	int[] getMeasureIds(String... measures) throws IllegalArgumentException;

	/**
	 * return the internal column used to store a measure value the Row for that measure value can be obtained with
	 * {@link #getCoordinate(int, int, int)}
	 * 
	 * <p>
	 * Caution! the values are not well arranged inside the int array, the location can be Obtained with
	 * {@link #getCoordinate(int, int, int)}
	 *
	 * @param measureIndex the internal measure index
	 * @return an integer array containing the measure's values
	 */
	IArrayReader getColumn(int measureIndex);

	/**
	 * Read the measure values at the specified row. The ids and values arrays sizes MUST be at least equal to the number
	 * of specified measures. The values are transferred into the ids and values arrays at the specified offset.
	 * 
	 * @param row the row
	 * @param measures the measure indexes to transfers
	 * @param values the transfert values
	 */
	void transferValues(int row, int[] measures, Object[] values);

	/**
	 * Creates a sub-{@link IInternalAggregatesRetrievalResult result} restricted to the provided measure names.
	 * 
	 * @param measures restricted measures
	 * @return the sub-result restricted to the specified measures
	 */
	IIterableAggregatesRetrievalResult restrictToMeasures(String... measures);

	/**
	 * Creates a sub-{@link IInternalAggregatesRetrievalResult result} containing only the provided measures (as the
	 * {@link #restrictToMeasures(String...) name restriction method} but with internal measures.
	 * 
	 * @param measures restricted measures
	 * @return the sub-result restricted to the specified measures
	 */
	IIterableAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> measures);

	/**
	 * Iterates on each measure and each cell set location.
	 * 
	 * @param procedure values iteration procedure.
	 * 
	 * @see IPointProcedure
	 */
	void forEachPoint(IPointProcedure procedure);

	/**
	 * Iterates on the specified measures and on each cell set location.
	 * 
	 * @param procedure coordinate iteration procedure.
	 * @param measures the restricted measures for this iteration
	 * 
	 * @see IPointProcedure
	 */
	void forEachPoint(int[] measures, IPointProcedure procedure);

	/**
	 * @param measures the restricted measures for this iteration
	 * @param procedure values iteration procedure.
	 * 
	 * @see IValuesProcedure
	 */
	void forEachPoint(int[] measures, IValuesProcedure procedure);

	/**
	 * iterates on the values of the active measures and each cell set value.
	 * 
	 * @param procedure values iteration procedure.
	 * 
	 * @see IValueProcedure
	 */
	void forEachValue(IValueProcedure procedure);

	/**
	 * transform the specified measures with the specified {@link ITransformProcedure}.
	 * 
	 * @param targetMeasure the measure to create
	 * @param transformedMeasures the measures to transform
	 * @param transformProcedure the transform procedure
	 * 
	 * @see ITransformProcedure
	 * 
	 * @return the transform result
	 */
	IAggregatesRetrievalResult transform(
			IMeasureMember targetMeasure,
			int[] transformedMeasures,
			ITransformProcedure transformProcedure);

	/**
	 * Reduce the specified measures with the specified {@link ITransformProcedure}.<br>
	 * <p>
	 * The measures transformation is combined with the provided {@link IAggregationFunction aggregation function}
	 * 
	 * @param reductionScope the reduction scope
	 * @param targetMeasure the target measure to create
	 * @param transformedMeasures the measures to transform
	 * @param aggregationFunction the aggregation function
	 * @param transformProcedure the transform procedure
	 * 
	 * @see ITransformProcedure
	 * 
	 * @return the reduction result
	 */
	IAggregatesRetrievalResult reduce(
			ILocation reductionScope,
			IMeasureMember targetMeasure,
			int[] transformedMeasures,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure);

	/**
	 * Expand the specified {@link ILevel}s if the original location coordinates has a {@link IHierarchy} member at that
	 * level. Returns a new location list based on the provided generator procedure.
	 * 
	 * @param hierarchies the hierarchies used to generate the result
	 * @param levels the levels to expand
	 * 
	 * @see ILevelInfo
	 * @see ILocationGenerator
	 *
	 * @return the expansion result.
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, List<? extends ILevelInfo> levels);

	/**
	 * Expand the specified locations
	 * 
	 * @param affectedHierarchies affected hierarchies by the given location
	 * @param location location used to create the scope.
	 * @return the expansion result.
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> affectedHierarchies, ILocation location);

	/**
	 * Like the two-argument form, but the procedure sets which levels each location expands along
	 * and how the expanded locations are produced.
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> affectedHierarchies, ILocation location, ILocationExpansionProcedure expansionProcedure);

}
