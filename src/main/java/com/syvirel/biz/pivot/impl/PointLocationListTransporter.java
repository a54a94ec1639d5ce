/*
 * Carries a point list across a Java serialization stream as plain coordinate objects rather than
 * dictionary positions. On the sending side it wraps a PointLocationList: writeExternal writes the
 * scope's cleansed location, the point count, the number of expressed coordinates, then each
 * point's coordinates decoded through the level dictionaries. On the receiving side readExternal
 * fills scope, numPoints and a flat pointObjectValues array, and the list field stays null. size
 * and forEachLocation check which side they are on by testing list for null.
 */
package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IIntegerArrayDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationListTransporter;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implementation of the {@link IPointLocationListTransporter}.
 *
 */
public class PointLocationListTransporter implements IPointLocationListTransporter, Externalizable {

	/**
	 * Only set by the list constructor and skipped by serialization, so after readExternal it is
	 * null and the other fields hold the data instead.
	 */
	protected transient PointLocationList list;
	protected ILocation scope;
	protected int numPoints;

	protected Object[] pointObjectValues;

	/**
	 * Create a new {@link PointLocationListTransporter} instance (used by
	 * deserializers).
	 */
	public PointLocationListTransporter() {
		// Nothing to do
	}

	/**
	 * Create a new {@link PointLocationListTransporter} instance.
	 * 
	 * @param list
	 *            the list.
	 */
	public PointLocationListTransporter(PointLocationList list) {
		this.list = list;
	}

	@Override
	public int size() {
		// Example: after reading 5 points, list is null and this returns numPoints, 5.
		return list != null ? list.size() : numPoints;
	}

	@Override
	public void forEachLocation(final ILocationProcedure procedure) {
		if (list != null) {
			final ILocationPattern pattern = list.scope.createWildCardPattern();
			final int patternCount = pattern.getPatternCount();
			final Object[] coordinates = new Object[patternCount];

			// The same coordinates array and MutableSubLocation are refilled for every point, so
			// the location handed to the procedure changes once its call returns.
			final MutableSubLocation mutableLocation = new MutableSubLocation(pattern);

			list.forEachPoint(new IPointProcedure() {

				@Override
				public boolean execute(IPointLocationReader pointReader, int rowId) {

					pattern.extractValues(pointReader, coordinates);
					mutableLocation.setExpressedCoordinates(coordinates);

					// Returning false from the procedure makes forEachPoint stop the iteration.
					return procedure.execute(mutableLocation, rowId);
				}

			});
		} else {

			final ILocationPattern pattern = scope.createWildCardPattern();
			final int patternCount = pattern.getPatternCount();
			final Object[] coordinates = new Object[patternCount];
			final Object[] pointObjectValues = this.pointObjectValues;

			final MutableSubLocation mutableLocation = new MutableSubLocation(pattern);

			final int numPoints = this.numPoints;
			// pointObjectValues is flat, with patternCount values per point: with 3 coordinates,
			// point 2 is copied from indices 6 to 8.
			for (int p = 0, idx = 0; p < numPoints; ++p) {

				System.arraycopy(pointObjectValues, idx, coordinates, 0, patternCount);
				idx += patternCount;
				mutableLocation.setExpressedCoordinates(coordinates);

				if (!procedure.execute(mutableLocation, p)) {
					return;
				}
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Reads through list, so only a transporter built from a PointLocationList can be written.
		LocationUtil.writeExternal(list.scope.getCleansedLocation(), out);

		// Iterate points to write
		out.writeInt(list.size());

		final int[] expressedCoords = list.scope.getWildcards();
		final int numExpressedCoordinates = expressedCoords.length;
		out.writeInt(numExpressedCoordinates);

		final IHierarchicalMapping hierarchicalMapping = list.getHierarchicalMapping();
		final IDictionary<?>[] dictionaries = new IDictionary<?>[numExpressedCoordinates];

		// We need to write the coordinates in the hierarchicalMapping order
		SortedMap<Integer, SortedMap<Integer, Integer>> sortedIndex = new TreeMap<Integer, SortedMap<Integer, Integer>>();

		// Setup dictionaries and order hierarchy
		for (int pIdx = 0; pIdx < numExpressedCoordinates; ++pIdx) {
			final int expressCoord = expressedCoords[pIdx];
			int l = hierarchicalMapping.getLevelIndex(expressCoord);
			int h = hierarchicalMapping.getHierarchyIndex(expressCoord);
			dictionaries[pIdx] = hierarchicalMapping.getDictionaries()[expressCoord];
			// Groups each expressed coordinate's position in the wildcards by hierarchy index and
			// then by level index; both TreeMaps iterate in ascending key order.
			sortedIndex.computeIfAbsent(h, key -> new TreeMap<>()).put(l, pIdx);
		}

		// Flattens the sorted map into the write order. Example: wildcards at (h2,l1), (h1,l3),
		// (h1,l0) have positions 0, 1, 2 and come out as [2, 1, 0].
		final int[] mappingIndex = new int[numExpressedCoordinates];
		int i = 0;
		for (Map.Entry<Integer, SortedMap<Integer, Integer>> e : sortedIndex.entrySet()) {
			for (Map.Entry<Integer, Integer> ee : e.getValue().entrySet()) {
				mappingIndex[i++] = ee.getValue();
			}
		}

		final IIntegerArrayDictionary points = list.points;

		final int numPoints = points.size();
		for (int p = 0; p < numPoints; ++p) {

			for (int k = 0; k < numExpressedCoordinates; ++k) {
				final int index = mappingIndex[k];
				// index is the coordinate's column inside the stored point, and the dictionary at
				// the same index turns the stored position back into the coordinate object.
				final int dicCoordinate = points.readCoordinate(p, index);
				out.writeObject(dictionaries[index].read(dicCoordinate));
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// First read the scope
		scope = LocationUtil.readExternal(in);

		// Reads back in the order writeExternal wrote: scope, point count, coordinate count, then
		// the objects.
		final int numPoints = this.numPoints = in.readInt();
		final int numExpressedCoordintes = in.readInt();

		// Example: 4 points with 3 expressed coordinates give 12 objects to read.
		final int numCoordinates = numExpressedCoordintes * numPoints;
		this.pointObjectValues = new Object[numCoordinates];
		for (int c = 0; c < numCoordinates; ++c) {
			this.pointObjectValues[c] = in.readObject();
		}
	}
}
