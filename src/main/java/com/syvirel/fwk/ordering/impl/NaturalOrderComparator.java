package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Orders comparable objects in their natural order, null first.
 *
 * @param <T> the type of the compared objects
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = NaturalOrderComparator.TYPE)
public class NaturalOrderComparator<T> implements IComparator<T> {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "NATURAL";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(T o1, T o2) {
		// The same reference, including two nulls, is equal without calling compareTo.
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		// A non-null o1 that is not Comparable throws ClassCastException here.
		return ((Comparable) o1).compareTo(o2);
	}

	@Override
	public boolean equals(Object obj) {
		// Any two instances of exactly the same class are equal, since this comparator holds no
		// state.
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getType().hashCode();
	}

}
