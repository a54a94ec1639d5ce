package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/**
 * Interface for simple result structures obtained through a direct query on the cube (the
 * {@link IAggregatesRetrievalResult}). Contains aggregate locations and their measure values.<br>
 * <p>
 * The {@link IAggregatesRetrievalResult} is a wrapper around a {@link ITable table}, with
 * additional specialized access methods:
 * <ul>
 * <li>No location list, location are retrieved by their table row index. The table rows are however exposed.
 * <li>Locations are accessible through the {@link IAggregatesRetrievalResult} object itself.
 * <li>Requesting column names is equivalent to requesting measures.
 * </ul>
 *
 * 
 * @see IScopedCellSet
 */
public interface IAggregatesRetrievalResult extends IIterableAggregatesRetrievalResult {

	/**
	 * Retrieves the row index for the specified location.<br>
	 * <p>
	 * Note that if the location has no row associated row, the value {@link #ABSENT_ID} is returned. Note that the mask
	 * is left free for future use.
	 *
	 * @param location The location to obtain the row index for.
	 *
	 * @return The row index for the location, or {@link #ABSENT_ID} (-1) if this location is not part of the result.
	 */
	int getRow(ILocation location);

	/**
	 * Retrieves the location for the specified row.
	 *
	 * @param rowID The row id to retrieve the location from.
	 *
	 * @return The location for the row.
	 */
	IPointLocationReader getPoint(int rowID);

	/**
	 * Retrieves the dictionary coordinate at the specified location component.
	 *
	 * @param hierarchy The hierarchy index.
	 * @param level The level index.
	 * @param row The row to retrieve the coordinate from.
	 *
	 * @return The coordinate.
	 */
	Object getCoordinate(int hierarchy, int level, int row);

	/**
	 * Creates a sub-result composed of the row sub-set.<br>
	 * <p>
	 * Indeed in a sub-aggregates result, some aggregates might not exist in the underlying aggregates result.
	 * <p>
	 * Note that the used measures may also be a subset of the current measures, provided to retain only measures of
	 * interest for the end-user.
	 *
	 * @param measures The selected measures to keep in the sub result.
	 *
	 * @return The sub aggregates result.
	 */
	@Override
	IAggregatesRetrievalResult restrictToMeasures(String... measures);

	/**
	 * Creates a sub-result composed of the row sub-set.<br>
	 * <p>
	 * Indeed in a sub-aggregates result, some aggregates might not exist in the underlying aggregates result.
	 * <p>
	 * Note that the used measures may also be a subset of the current measures, provided to retain only measures of
	 * interest for the end-user.
	 *
	 * @param measures The selected measures to keep in the sub result.
	 *
	 * @return The sub aggregates result.
	 */
	@Override
	IAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> measures);

	/**
	 * Obtains an upper bound of the number of row.<br>
	 * <br>
	 * This has to be used for retrieving the value of the measure for a location.
	 *
	 * @return The row id upper bound.
	 */
	int getRowIdUpperBound();
}
