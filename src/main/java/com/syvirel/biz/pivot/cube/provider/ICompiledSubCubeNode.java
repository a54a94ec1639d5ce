package com.syvirel.biz.pivot.cube.provider;

/**
 * Filters operate on cubes (i.e. DataPoints).
 */
public interface ICompiledSubCubeNode {

	/**
	 * @param point
	 * @return true if the given cube (identified by several data point) is selected, false otherwise.
	 */
	boolean evaluate(int[] point);

}
