package com.syvirel.biz.pivot;

/**
 * Interface of sub point location.
 * It delays the initialization of the inherited
 * {@link IPointLocationReader point location}.
 * An {@link IPointLocationBuilder} is used to initialize the underlying location.
 * 
 * 
 * @see IPointLocationBuilder
 * @see IPointLocationReader
 */
public interface ISubPointLocation extends IPointLocationReader {

	/**
	 * @return the builder used to create this sub point
	 */
	IPointLocationBuilder getLocationBuilder();

	/**
	 * @return the values expressed on this sub point location.
	 */
	int[] getExpressedValues();
}
