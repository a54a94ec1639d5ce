package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.store.query.ICursor;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Gathers all point coordinates from a cursor and builds their corresponding locations.
 */
public class GetAvailablePoints {

	protected static final int BLOCK_SIZE = 64;

	protected final Map<String, IDictionary<Object>> fieldDictionaries;
	protected final Map<String, String> fieldExpressionToName;
	protected final int pointSize;
	protected final IHierarchicalMapping mapping;
	protected final ILocationPattern pattern;

	/**
	 * Constructor
	 * @param mapping the hierarchical mapping
	 * @param fieldDictionaries the dictionaries of the fields
	 * @param fieldExpressionToName the field names by field expression
	 * @param pointSize the number of coordinates of a point
	 * @param pattern the pattern generating the locations
	 */
	public GetAvailablePoints(
			IHierarchicalMapping mapping,
			Map<String, IDictionary<Object>> fieldDictionaries,
			Map<String, String> fieldExpressionToName,
			int pointSize,
			ILocationPattern pattern) {
		this.mapping = mapping;
		this.fieldDictionaries = fieldDictionaries;
		this.fieldExpressionToName = fieldExpressionToName;
		this.pointSize = pointSize;
		this.pattern = pattern;
	}

	/**
	 * Gathers all point coordinates from a cursor and builds their corresponding locations
	 */
	public List<ILocation> getPointLocations(ICursor cursor) {
		// An empty cursor returns an immutable empty list without allocating the dictionary or the
		// buffers.
		if (!cursor.hasNext()) {
			return Collections.emptyList();
		}
		final IntegerArrayDictionary dic = new IntegerArrayDictionary();
		final int[] rows = new int[BLOCK_SIZE];

		final PointIndexedRecordBlock records = new PointIndexedRecordBlock(cursor, fieldExpressionToName, pointSize, fieldDictionaries, BLOCK_SIZE);
		int numRecords;
		// Each transfer hands over at most BLOCK_SIZE (64) records, and the loop ends when a
		// transfer returns 0.
		while ((numRecords = cursor.transfer(records, rows, BLOCK_SIZE)) > 0) {
			for (int i = 0; i < numRecords; ++i) {
				// A new array is used for each record, since the dictionary may keep the array of
				// a point it has not seen before.
				int[] point = new int[pointSize];
				records.transferPoint(i, point);
				// Mapping deduplicates the points. For example, 64 records covering 3 distinct
				// coordinate tuples produce 3 locations.
				dic.map(point);
			}
		}
		final int numPoints = dic.size();
		final List<ILocation> locations = new ArrayList<>(numPoints);
		for (int i = 0; i < numPoints; ++i) {
			locations.add(pattern.generate(mapping, dic.readCoordinates(i)));
		}
		return locations;
	}
}
