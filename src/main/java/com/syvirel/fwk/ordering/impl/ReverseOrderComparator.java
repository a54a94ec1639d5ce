package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Orders comparable objects in the reverse of their natural order, null last.
 *
 * @param <T> the type of the compared objects
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = ReverseOrderComparator.TYPE)
public class ReverseOrderComparator<T> extends NaturalOrderComparator<T> {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "REVERSE";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public int compare(T o1, T o2) {
		// Swapping the arguments reverses the whole order, so null, which the natural order puts
		// first, comes last.
		return super.compare(o2, o1);
	}

}
