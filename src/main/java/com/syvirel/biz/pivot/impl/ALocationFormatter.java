package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationFormatter;

/**
 * Formatter for a {@link ILocation}.
 * <p>
 * Implementations provide {@link ILocationFormatter#format(StringBuilder, ILocation)};
 * this method formats into a new buffer.
 */
public abstract class ALocationFormatter implements ILocationFormatter {

	@Override
	public String format(ILocation location) {
		// A fresh buffer is used for each call. The two-argument overload does the actual
		// formatting.
		final StringBuilder sb = new StringBuilder();
		format(sb, location);
		return sb.toString();
	}
	
}
