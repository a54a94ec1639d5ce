package com.syvirel.biz.pivot;

/**
 * Structure used to create {@link IPointLocation sub point location}.
 * It holds a specific point as defined by {@link IPointLocationPattern}.
 * The main goal of this structure is to allow access to the location's
 * coordinate at the parent level thanks to {@link #readCoordinate(int, int)}
 * and {@link #setDictionarizedCoordinate(int, int, int) navigation through hierarchical structures.}
 *
 * 
 * @see IPointLocation
 * @see IHierarchicalMapping
 */
public interface IPointLocationBuilder extends IPointLocationPattern {

	/**
	 * Sets the coordinate at a pattern index from its dictionary id instead of its value.
	 */
	void setDictionarizedCoordinate(int patternIndex, int coordinateIndex);

	/**
	 * Sets the coordinate at a pattern index from its raw value.
	 */
	void setCoordinate(int patternIndex, Object coordinateValue);

	/**
	 * Same as the pattern index form, addressed by hierarchy and level instead.
	 */
	void setDictionarizedCoordinate(int hierarchy, int level, int value);

	/**
	 * Raw value counterpart of the hierarchy and level setter.
	 */
	void setCoordinate(int hierarchy, int level, Object value);

	/**
	 * Reads back a coordinate set so far, including one at a parent level, before build is called.
	 */
	Object readCoordinate(int hierarchy, int level);

	/** Resets builder expressed coordinates */
	void reset();

	/**
	 * Resets builder expressed coordinates after creation.
	 *
	 * @return the built {@link IPointLocation point location.}
	 * 
	 * @see IPointLocation
	 */
	IPointLocation build();

	/**
	 * Does the same as {@link IPointLocationBuilder#build()} point but doesn't reset
	 * the internal state of the builder.
	 * 
	 * @see #reset()
	 * 
	 * @return the built {@link IPointLocation point location.}
	 * 
	 * @see IPointLocation
	 */
	IPointLocationReader buildWithoutReset();

	/**
	 * Sets the point coordinates from the specified locations, only if the location is covered.
	 *
	 * @param locationReader a point location
	 * @return <code>true</code> if specified locations setting was successful.
	 */
	boolean setCoordinatesFrom(IPointLocationReader locationReader);

	/**
	 * Sets the point coordinates from the specified location, only if the location is covered.
	 *
	 * @param location a generic locations
	 * @return <code>true</code> if specified locations setting was successful.
	 */
	boolean setCoordinatesFrom(ILocation location);

	/**
	 * Sets the point coordinates from the specified location, if the location is covered.
	 *
	 * @param locationReader a list of points locations
	 * @return <code>true</code> if specified locations setting was successful.
	 */
	boolean setCoordinatesFrom(IPointLocationList locationReader, int locationIndex);
}
