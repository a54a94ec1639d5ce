package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;

import java.util.Map;

/**
 * Chooses the version of a cube an MDX cube reads.
 */
public class MdxCubeUtil {

	private MdxCubeUtil() {
	}

	/**
	 * @param heads the heads of the branches of a cube
	 * @return the most recent of their versions (the greatest epoch id), null if there is none
	 */
	public static IActivePivotVersion getMostRecentHead(Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		IActivePivotVersion result = null;
		for (IHeadInfo<? extends IActivePivotVersion> head : heads.values()) {
			final IActivePivotVersion v = head.getVersion();
			// Heads with no version are skipped. On equal epoch ids, the first one in map
			// iteration order is kept. An empty map gives null.
			if (v != null && (result == null || v.getEpoch().getId() > result.getEpoch().getId())) {
				result = v;
			}
		}
		return result;
	}

}
