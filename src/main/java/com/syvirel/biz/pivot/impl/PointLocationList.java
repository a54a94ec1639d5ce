package com.syvirel.biz.pivot.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationListTransporter;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cellset.IPointProcedure;
import com.syvirel.biz.pivot.cellset.impl.PointListReductionFilterFactory;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * {@link IPointLocationList} implementation.
 */
public class PointLocationList implements IPointLocationList {

	/** The AP scope that describes the points */
	protected final IScopeLocation scope;

	/** The array dictionary holding the location points */
	protected final IFixedLengthIntegerArrayDictionary points;

	/** The expected point pattern */
	protected final int[] pointPattern;

	/** whether the pattern is valid */
	protected final boolean isValidPointPattern;

	/**
	 * Create a new {@link PointLocationList} instance.
	 *
	 * @param scope
	 *            the scope that describes the points
	 * @param points
	 *            the array dictionary holding the location points
	 */
	public PointLocationList(IScopeLocation scope,
			IFixedLengthIntegerArrayDictionary points) {
		// Fields are assigned before the range check, so a rejected scope still throws from the
		// constructor and no instance escapes.
		this.scope = scope;
		this.points = points;

		// Only range scopes are accepted; any other cleansed location raises
		// IllegalArgumentException.
		if (!scope.getCleansedLocation().isRange()) {
			throw new IllegalArgumentException(
					"Cannot create on a non-range scope: "
							+ scope.getCleansedLocation());
		}
		// With a point the scope's pattern is used as is. Without one the array is all zeros, so
		// every coordinate counts as expressed, and getDictionarizedCoordinate resolves it from
		// the cleansed location through the dictionary.
		if (scope.getPoint() != null) {
			this.isValidPointPattern = true;
			this.pointPattern = scope.getPoint();
		} else {
			this.isValidPointPattern = false;
			this.pointPattern = new int[scope.getHierarchicalMapping()
					.getCoordinateCount()];
		}
	}

	@Override
	public int size() {
		return points.size();
	}

	@Override
	public IScopeLocation getScope() {
		return scope;
	}

	/**
	 * @return the array dictionary holding the location points.
	 */
	public IFixedLengthIntegerArrayDictionary getPoints() {
		return points;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return scope.getHierarchicalMapping();
	}

	public int[] getExpressedCoordinates() {
		return scope.getWildcards();
	}

	@Override
	public boolean isCoordinateExpressed(int mappingIdx) {
		// Pattern encoding: -1 means not expressed, a value of 0 or more is a dictionary position
		// fixed by the scope, and a value below -1 points to a column of the points dictionary.
		return pointPattern[mappingIdx] != -1;
	}

	@Override
	public int getIndex(ILocation location) {
		// Check if we are not a MutableSubLocation (we would be more costly if we extract values)
		if (location instanceof PointLocationListReader) {
			PointLocationListReader loc = (PointLocationListReader) location;
			// Just handle the simple case ?
			if (loc.points == this) {
				return loc.position;
			}
		}

		// Read the coordinates from the location
		int[] expressedValues = LocationUtil.extractDictionarizedValues(scope,
				location, false);

		// Null means the location cannot be expressed in this scope, and -1 reports it as absent.
		if (expressedValues == null) {
			return -1;
		} else {
			// Retrieve the position in the array dictionary holding the points
			return points.getPosition(expressedValues);
		}
	}

	@Override
	public Object getCoordinate(int position, final int hierarchyIdx,
			final int levelIdx) {
		final IHierarchicalMapping mapping = scope.getHierarchicalMapping();

		// Check if it's the 'AllMember' virtual level
		if (levelIdx == 0 && mapping.hierarchyHasAll(hierarchyIdx + 1)) {
			return "AllMember";
		}

		final int mappingIdx = mapping.getCoordinate(hierarchyIdx + 1,
				levelIdx);
		final int dicCoord = pointPattern[mappingIdx];
		if (dicCoord >= 0) {
			// Point dimension: take the coordinate from the location
			return scope.getCleansedLocation().getCoordinate(hierarchyIdx,
					levelIdx);
		} else if (dicCoord < -1) {
			// Some coordinates are stored in the points dictionary
			final int pointIdx = -dicCoord - 2;
			final IDictionary<?> dic = mapping.getDictionaries()[mappingIdx];
			final int coord = points.readCoordinate(position, pointIdx);
			// Return the dictionarized value
			return (coord >= 0) ? dic.read(coord) : null;

		} else {
			// Cannot dictionarize: should never happen, because of the getter
			// contract, only expressed coordinate may be accessed. Hence, this
			// should be unreachable code.
			throw new QuartetRuntimeException("Trying to access illegal coordinate (h="
					+ hierarchyIdx + ",l=" + levelIdx + ") for location "
					+ new PointLocationListReader(this, position));
		}
	}

	@Override
	public int getDictionarizedCoordinate(int position, int mappingIdx) {
		final int dicCoord = pointPattern[mappingIdx];
		if (dicCoord >= 0) {
			// Point dimension: take the coordinate from the location
			if (isValidPointPattern) {
				return dicCoord;
			} else {
				final IHierarchicalMapping mapping = scope
						.getHierarchicalMapping();
				// Read the coordinate
				final Object coord = scope.getCleansedLocation().getCoordinate(
						mapping.getHierarchyIndex(mappingIdx) - 1,
						mapping.getLevelIndex(mappingIdx));
				// Ensure it is known in the dic, return it or throw
				int pos = mapping.getDictionaries()[mappingIdx]
						.getPosition(coord);
				// A value absent from the level dictionary is an error, not -1.
				if (pos >= 0) {
					return pos;
				} else {
					throw new QuartetRuntimeException("Unknown coordinate for level "
							+ mapping.getLevelInfo(mappingIdx) + ": "
							+ String.valueOf(coord));
				}
			}
		} else if (dicCoord < -1) {
			// Some coordinates are stored in the points dictionary
			final int pointIdx = -dicCoord - 2;
			return points.readCoordinate(position, pointIdx);
		} else {
			final IHierarchicalMapping mapping = scope
					.getHierarchicalMapping();
			final int hierarchyIdx = mapping
					.getHierarchyIndex(mappingIdx) - 1;
			final int levelIdx = mapping.getLevelIndex(mappingIdx);
			// Cannot dictionarize: should never happen, because of the getter
			// contract, only expressed coordinate may be accessed. Hence, this
			// should be unreachable code.
			throw new QuartetRuntimeException("Trying to access illegal coordinate (h="
					+ hierarchyIdx + ",l=" + levelIdx + ") for location "
					+ new PointLocationListReader(this, position));
		}
	}

	@Override
	public void forEachPoint(IPointProcedure procedure) {
		PointLocationListReader pointReader = new PointLocationListReader(
				this);
		// The size is read once, so points mapped after iteration starts are not visited. A
		// procedure returning false stops the loop.
		final int maxPointId = size();
		for (int p = 0; p < maxPointId; ++p) {
			pointReader.setPosition(p);
			if (!procedure.execute(pointReader, p)) {
				return;
			}
		}

	}

	@Override
	public int computeHashCode(int position) {
		final IHierarchicalMapping mapping = scope.getHierarchicalMapping();
		final IDictionary<?>[] dictionaries = mapping.getDictionaries();
		// The hash combines the pattern hash with each decoded value weighted by its hierarchy and
		// level, so it depends on values, not dictionary positions. Column c of the points must
		// match wildcard c. The sum may overflow and wraps.
		int hashCode = scope.getPointLocationPattern().hashCode();

		final int[] expressedCoordinates = scope.getWildcards();
		final int numCoords = expressedCoordinates.length;
		for (int c = 0; c < numCoords; ++c) {
			final int mappingIdx = expressedCoordinates[c];
			final Object coord = dictionaries[mappingIdx]
					.read(points.readCoordinate(position, c));
			final int hier = mapping.getHierarchyIndex(mappingIdx) - 1;
			final int level = mapping.getLevelIndex(mappingIdx);
			final int coef = LocationUtil.hashMix(hier, level);

			if (coord != null) {
				hashCode += coef * coord.hashCode();
			} else {
				hashCode += coef * ILocation.WILDCARD_HASHCODE;
			}
		}

		return hashCode;
	}

	@Override
	public int mapLocation(ILocation location) {
		// Check if we are not a MutableSubLocation (we would be more costly if we extract values)
		if (location instanceof PointLocationListReader) {
			PointLocationListReader loc = (PointLocationListReader) location;
			// Just handle the simple case ?
			if (loc.points == this) {
				return loc.position;
			}
		}

		// Read the coordinates from the location
		int[] expressedValues = LocationUtil.extractDictionarizedValues(scope,
				location, false);

		if (expressedValues == null) {
			return -1;
		} else {
			// Lookup runs unlocked first. Only the insert locks on the points dictionary, the same
			// lock used by mapLocationInScope and mapCoordinates.
			int position = points.getPosition(expressedValues);
			if (position >= 0) {
				return position;
			} else {
				synchronized (points) {
					return points.map(expressedValues);
				}
			}
		}
	}


	@Override
	public long mapLocationInScope(IPointLocationReader pointLoc, int[] buffer) {
		// The buffer must hold one slot per wildcard. createMappingBuffer returns one of the right
		// length.
		assert buffer != null
				&& buffer.length == scope.getWildcards().length;
		final int[] wc = scope.getWildcards();
		final int numWc = wc.length;
		for (int i = 0; i < numWc; i++) {
			buffer[i] = pointLoc.getDictionarizedCoordinate(wc[i]);
		}

		IWritableIntegerArrayDictionary pointsDic = points;
		long retVal = pointsDic
				.getPosition(buffer);
		// An existing point gets bit 34 set. A newly mapped point returns whatever mapWithFlags
		// produces, so callers must decode the result with Bits.
		if (retVal >= 0) {
			// Set flag FLAG_REUSABLE_BUFFER (bit 34) to true.
			return Bits.setFlags(retVal, IWritableIntegerArrayDictionary.FLAG_REUSABLE_BUFFER);

		} else {
			// The map operation is synchronized
			synchronized (pointsDic) {
				retVal = pointsDic.mapWithFlags(buffer);
			}
			return retVal;
		}
	}

	@Override
	public long mapCoveringLocation(IPointLocationReader location, int[] buffer) {
		// The point list already has the right scope
		return mapLocationInScope(location, buffer);
	}

	@Override
	public int[] createMappingBuffer() {
		return new int[scope.getWildcards().length];
	}

	@Override
	public PointLocationList clone() {
		return new PointLocationList(scope, points.clone());
	}

	@Override
	public Object[][] arrayCopy(final int position) {
		// First initialize with parent values
		final Object[][] parentArray = scope.getCleansedLocation().arrayCopy();
		final IHierarchicalMapping mapping = scope.getHierarchicalMapping();
		final IDictionary<?>[] dictionaries = mapping.getDictionaries();
		final int[] expressedCoordinates = scope.getWildcards();
		final int numCoords = expressedCoordinates.length;
		for (int c = 0; c < numCoords; ++c) {
			final int mappingIdx = expressedCoordinates[c];
			final Object coord = dictionaries[mappingIdx]
					.read(points.readCoordinate(position, c));
			parentArray[mapping.getHierarchyIndex(mappingIdx)
					- 1][mapping
							.getLevelIndex(mappingIdx)] = coord;
		}
		return parentArray;
	}

	@Override
	public IPointLocationList expandScope(IScopeLocation expandedScope) {
		// The new list shares this points dictionary, so points mapped through either list appear
		// in both. The expanded scope must also be a range.
		return new PointLocationList(expandedScope, this.points);
	}

	/**
	 * Try to map the coordinates and create the mapping if not done yet
	 *
	 * @param coords
	 *            the dictionarized coordinates of the point
	 * @return the position of the point in the points dictionary
	 */
	protected int mapCoordinates(final int[] coords) {
		// Retrieve the position in the array dictionary holding the points
		final int locId = points.getPosition(coords);
		if (locId >= 0) {
			return locId;
		} else {
			synchronized (points) {
				return points.map(coords);
			}
		}
	}

	@Override
	public IPointLocationListTransporter createTransporter() {
		return new PointLocationListTransporter(this);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		forEachPoint(new IPointProcedure() {
			@Override
			public boolean execute(IPointLocationReader pointReader, int rowId) {
				b.append(pointReader);
				// Adds a separator after every point except the last.
				if (rowId < size() - 1) {
					b.append(", ");
				}
				return true;
			}
		});

		return b.toString();
	}

	@Override
	public IPointListReductionFilter createReductionFilter(
			IScopeLocation reducedScope) {
		return PointListReductionFilterFactory.newInstance(scope, reducedScope);
	}
}
