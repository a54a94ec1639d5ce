package com.syvirel.biz.pivot;

/**
 * Interface telling that a value object may be intersected in place with a similar value object.
 *
 * A {@code null} other {@code IIntersectable<T>} should be handled in {@code intersect} method.
 *
 * @param <T> type of the intersectable.
 *
 */
public interface IIntersectable<T> extends Cloneable {

	/**
	 * Computes a clone of this object.
	 *
	 * @return the clone.
	 */
	T clone();

	/**
	 * Changes the current object to the intersection of the intersectables.
	 *
	 * The result of the intersection is stored internally and returned by the method.
	 *
	 * @param toIntersect other intersectable.
	 * @return the intersection.
	 */
	T intersect(T toIntersect);
}
