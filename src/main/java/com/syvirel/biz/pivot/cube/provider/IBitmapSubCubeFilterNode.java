package com.syvirel.biz.pivot.cube.provider;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;

/**
 * SubCube Filter Node based on bitmap.
 */
public interface IBitmapSubCubeFilterNode {

	/**
	 * Build a bitmap index of valid cubes that satisfies the filter.
	 * 
	 * @return bitmap index of valid cubes
	 */
	IBitmap subCubeFilter(IBitmapIndex bitmapIndex);

	/**
	 * Returns the cubes that satisfy this instance of {@link IBitmapSubCubeFilterNode}. Only supported when the bitmap
	 * filter of said instance is available as a cached filter.
	 * 
	 * @param bitmapIndex used to query the cubes
	 * @return a filter of cubes
	 */
	IBitmap getCachedFilter(IBitmapIndex bitmapIndex);

	/**
	 * @param point
	 * @return true if the given cube (identified by several data point) is selected, false otherwise.
	 */
	boolean evaluate(int[] point);

}
