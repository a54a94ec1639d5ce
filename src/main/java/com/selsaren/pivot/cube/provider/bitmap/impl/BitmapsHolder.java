/*
 * Holds the sub-cube filter nodes together with the bitmap of impacted points. The bitmap is
 * either given whole at construction, or gathered as a list of bitmaps that complete() later
 * merges into one.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.FastLogical;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.syvirel.biz.pivot.cube.provider.IBitmapSubCubeFilterNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapsHolder {

	/**
	 * Filter nodes stay fixed for the holder's whole life; only the impacted-points state changes.
	 */
	protected final IBitmapSubCubeFilterNode[] subCubeNodes;
	protected List<IBitmap> impactedPointsBitmaps;
	protected IBitmap mergedImpactedPointsBitmaps;

	public BitmapsHolder(IBitmapSubCubeFilterNode[] subCubeNodes, IBitmap impactedPointsBitmap) {
		this.subCubeNodes = subCubeNodes;
		this.mergedImpactedPointsBitmaps = impactedPointsBitmap;
	}

	public BitmapsHolder(IBitmapSubCubeFilterNode[] subCubeNodes) {
		this.subCubeNodes = subCubeNodes;
		this.impactedPointsBitmaps = new ArrayList<IBitmap>();
	}

	/**
	 * The merge runs only while the list exists. Setting the list to null afterwards makes later
	 * calls leave the merged bitmap as it is.
	 */
	public void complete() {
		if (this.impactedPointsBitmaps != null) {
			this.mergedImpactedPointsBitmaps = mergeBitmaps();
			this.impactedPointsBitmaps = null;
		}
	}

	/**
	 * Null entries are removed first, so the count decides the result: zero gives a fresh empty
	 * bitmap, one gives that bitmap itself, and more are combined with FastLogical.or. For
	 * example, [null, b] reduces to [b] and returns b.
	 */
	protected IBitmap mergeBitmaps() {
		// Remove all null-bitmaps
		for (Iterator<IBitmap> iterator = this.impactedPointsBitmaps.iterator(); iterator.hasNext();) {
			if (iterator.next() == null) {
				iterator.remove();
			}
		}
		int numImpactedPointsBitmaps = this.impactedPointsBitmaps.size();

		if (numImpactedPointsBitmaps == 0) {
			// All bitmaps were null
			return new QFSBitmap();
		} else if (numImpactedPointsBitmaps == 1) {
			IBitmap impactedPointsBitmap = this.impactedPointsBitmaps.get(0);
			return impactedPointsBitmap != null ? this.impactedPointsBitmaps.get(0) : new QFSBitmap();
		} else {
			return FastLogical.or(this.impactedPointsBitmaps);
		}
	}
}
