package com.selsaren.dic.impl;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;

import java.util.Arrays;

/**
 * Dictionary of integer arrays of one fixed length, whose coordinates are copied row by row into
 * buckets of a fixed number of points; growing adds buckets and never moves the points.
 */
public class BucketedIntegerArrayDictionary extends AIntegerArrayDictionary implements IFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** Number of coordinates of every point */
	protected final int pointLength;

	/** Number of points of a bucket */
	protected final int bucketSize;

	/** The buckets, each holding bucketSize points of pointLength coordinates */
	protected int[][] buckets;

	/**
	 * @param pointLength number of coordinates of every point
	 * @param bucketSize number of points of a bucket
	 */
	public BucketedIntegerArrayDictionary(int pointLength, int bucketSize) {
		// The first hash table is sized for one bucket of points.
		super(bucketSize);
		this.pointLength = pointLength;
		this.bucketSize = bucketSize;
	}

	@Override
	protected void initPoints(int capacity) {
		// The bucket size is not known yet here: buckets are created on the first store.
		this.buckets = new int[0][];
	}

	@Override
	protected void expandPoints(int capacity) {
		// Rounds up in long arithmetic: capacity 17 with buckets of 16 needs 2 buckets. New
		// entries stay null until a point is stored in them.
		final int bucketCount = (int) (((long) capacity + bucketSize - 1) / bucketSize);
		if (bucketCount > buckets.length) {
			this.buckets = Arrays.copyOf(buckets, bucketCount);
		}
	}

	@Override
	protected int pointCapacity() {
		// The buckets set no limit of their own, so the hashes array bounds the capacity.
		return Integer.MAX_VALUE;
	}

	@Override
	protected boolean storePoint(int position, int[] point) {
		final int b = position / bucketSize;
		if (b >= buckets.length) {
			expandPoints(position + 1);
		}
		int[] bucket = buckets[b];
		if (bucket == null) {
			// A bucket is allocated only when its first point is stored.
			bucket = new int[bucketSize * pointLength];
			buckets[b] = bucket;
		}
		// Points are stored row by row. With buckets of 4 points of 3 coordinates, position 5 goes
		// to bucket 1 at offset 3.
		System.arraycopy(point, 0, bucket, (position % bucketSize) * pointLength, pointLength);
		// The coordinates are always copied, so the caller may reuse its array.
		return false;
	}

	@Override
	public int getPointLength() {
		return pointLength;
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return buckets[pointPosition / bucketSize][(pointPosition % bucketSize) * pointLength + coordinateIndex];
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		System.arraycopy(buckets[pointPosition / bucketSize], (pointPosition % bucketSize) * pointLength,
				coordinates, 0, pointLength);
	}

	@Override
	public BucketedIntegerArrayDictionary clone() {
		// Mapping each point again rebuilds the table and hashes and keeps every position.
		return copyInto(new BucketedIntegerArrayDictionary(pointLength, bucketSize));
	}
}
