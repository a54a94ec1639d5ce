package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.dic.IIntegerArrayDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.dic.impl.BucketedIntegerArrayDictionary;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.pivot.cube.provider.impl.AAggregateCollector;
import com.selsaren.pivot.cube.provider.impl.AggregateCollectorUtil;
import com.selsaren.trove.impl.QIdentityIntList;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.contribution.IContributionHolder;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Arrays;
import java.util.function.IntFunction;

/**
 * A Just-In-Time aggregate collector collecting the current set of points for
 * which aggregates may be computed.
 */
public class JustInTimeAggregateCollector
		extends AAggregateCollector<JustInTimeAggregateProviderBase, JustInTimeAggregateCollector, JustInTimeAggregateProviderTransaction> {

	/** The name of the property controlling the type of point index used by the just-in-time collector. */
	public static final String POINT_INDEX_TYPE_PROPERTY = "activeviam.jit.pointIndex.type";

	/** The default type of point index used by the just-in-time collector. */
	public static final String POINT_INDEX_TYPE_DEFAULT = JitPointIndexFactory.ROW.name();

	/** The points for which aggregates may be computed. */
	protected IWritableIntegerArrayDictionary pointIndex;

	/**
	 * Just-In-Time aggregate collector Constructor.
	 *
	 * @param transaction the transaction this collector belongs to
	 */
	public JustInTimeAggregateCollector(JustInTimeAggregateProviderTransaction transaction) {
		super(transaction);
		// Points carry one coordinate per standard coordinate of the mapping.
		final int pointLength = transaction.getBase().getHierarchicalMapping().getStandardCoordinateCount();
		this.pointIndex = createPointIndex(pointLength);
	}

	/**
	 * Create a point index dictionary based on the {@link #POINT_INDEX_TYPE_PROPERTY} system property value.
	 *
	 * @param pointLength The number of dimensions of the points to index.
	 * @return The created point index.
	 */
	protected IWritableIntegerArrayDictionary createPointIndex(int pointLength) {
		// The system property is read each time a collector is created. Matching ignores case, and
		// an unknown value throws.
		return JitPointIndexFactory.fromString(System.getProperty(POINT_INDEX_TYPE_PROPERTY, POINT_INDEX_TYPE_DEFAULT)).createPointIndex(pointLength);
	}

	@Override
	public boolean isEmpty() {
		// The field is read once into a local because compact may set it to null; null counts as
		// empty.
		final IIntegerArrayDictionary pointIndex = this.pointIndex;
		return pointIndex == null || pointIndex.size() == 0;
	}

	public void compact() {
		// After this, contribute with a non-empty holder and getLocationExpanderFactory would
		// dereference null. Only isEmpty handles the nulled index.
		if (pointIndex.size() == 0) {
			pointIndex = null;
		}
	}

	@Override
	public void contribute(IContributionHolder holder) throws ContributionException {
		final int contributionCount = holder.size();
		// Returning here also keeps readLength(0) from being called on an empty point list.
		if (contributionCount == 0) {
			return;
		}
		final IPointList contributedPoints = holder.getPoints();
		final IWritableIntegerArrayDictionary pointIndex = this.pointIndex;

		// Store all contributed points discarding duplicates
		int[] buffer = new int[contributedPoints.readLength(0)];
		// Starting at -1 makes the first point, at position 0, count as new. For example, A, A, B
		// map to 0, 0, 1, and the buffer is replaced after A and after B.
		int maxPosition = -1;
		for (int c = 0; c < contributionCount; ++c) {
			contributedPoints.transferCoordinates(c, buffer);
			// The position of the point in the pointIndex
			final int newPosition = pointIndex.map(buffer);
			// New points get positions above all earlier ones, so a position beyond the maximum
			// seen marks a point newly stored. A duplicate returns an earlier position.
			if (newPosition > maxPosition) {
				// A new point may keep the buffer, so continue with a copy
				buffer = buffer.clone();
				maxPosition = newPosition;
			}
		}
	}

	@Override
	public ILocationExpanderFactory getLocationExpanderFactory() {
		// The identity list 0..n-1 assumes the index holds its points at contiguous positions from
		// 0.
		return AggregateCollectorUtil.createLocationExpanderFactory(getBase().getHierarchicalMapping(), pointIndex, new QIdentityIntList(pointIndex.size()));
	}

	/**
	 * Factory to instantiate point index implementations.
	 *
	 * @see #POINT_INDEX_TYPE_PROPERTY
	 */
	public enum JitPointIndexFactory {

		/**
		 * ROW ignores pointLength, unlike the other factories. The two COLUMN variants differ only
		 * in the boolean flag.
		 */
		ROW(pointLength -> new IntegerArrayDictionary(512)),
		ROW_OFF_HEAP(pointLength -> new BucketedIntegerArrayDictionary(pointLength, 512)),
		COLUMN(pointLength -> new ColumnarIntegerArrayDictionary(pointLength, true)),
		COLUMN_OFF_HEAP(pointLength -> new ColumnarIntegerArrayDictionary(pointLength, false));

		/**
		 * Function to create an index for a point of a given length.
		 */
		protected IntFunction<IWritableIntegerArrayDictionary> dictionaryFactory;

		JitPointIndexFactory(IntFunction<IWritableIntegerArrayDictionary> dictionaryFactory) {
			this.dictionaryFactory = dictionaryFactory;
		}

		/**
		 * Get an enum value from a string, ignoring case.
		 *
		 * @param name The name of the enum value
		 * @return The enum value or exception if not matching any value
		 */
		public static JitPointIndexFactory fromString(String name) {
			// A null name matches no value and ends in the exception below.
			for (JitPointIndexFactory b : values()) {
				if (b.name().equalsIgnoreCase(name)) {
					return b;
				}
			}
			throw new QuartetRuntimeException(
					"The value " + name + " does not correspond to a valid point index implementation." +
							" It must be one of " + Arrays.toString(values()));
		}

		/**
		 * Create a point index dictionary for the given number of dimensions.
		 *
		 * @param pointLength The number of dimensions of the points to index.
		 *
		 * @return The newly created point index.
		 */
		public IWritableIntegerArrayDictionary createPointIndex(int pointLength) {
			return dictionaryFactory.apply(pointLength);
		}
	}
}
