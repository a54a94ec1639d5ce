package com.syvirel.fwk.ordering.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.ICustomComparator;

/**
 * Puts the first objects first and the last objects last, each in the given order; all other
 * objects go between them, in their natural order.
 *
 * @param <T> the type of the compared objects
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = CustomComparator.TYPE)
public class CustomComparator<T> extends NaturalOrderComparator<T> implements ICustomComparator<T> {

	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String TYPE = "Custom";

	protected final List<T> firstObjects;

	protected final List<T> lastObjects;

	/** Rank of each listed object: negative for the first ones, positive for the last ones */
	protected final Map<Object, Integer> ranks = new HashMap<>();

	/**
	 * @param firstObjects the objects put first, in order (null for none)
	 * @param lastObjects the objects put last, in order (null for none)
	 */
	public CustomComparator(List<T> firstObjects, List<T> lastObjects) {
		this.firstObjects = firstObjects == null ? Collections.<T>emptyList() : firstObjects;
		this.lastObjects = lastObjects == null ? Collections.<T>emptyList() : lastObjects;
		final int firstCount = this.firstObjects.size();
		for (int i = 0; i < firstCount; i++) {
			// First objects get ranks from -firstCount to -1. For example, three first objects get
			// -3, -2 and -1, so they sort before unlisted objects, which have rank 0. putIfAbsent
			// keeps the earliest position of a duplicate.
			ranks.putIfAbsent(this.firstObjects.get(i), i - firstCount);
		}
		for (int i = 0; i < this.lastObjects.size(); i++) {
			// Last objects get ranks 1, 2 and so on. An object already listed first keeps its
			// negative rank.
			ranks.putIfAbsent(this.lastObjects.get(i), i + 1);
		}
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public List<T> getFirstObjects() {
		return firstObjects;
	}

	@Override
	public List<T> getLastObjects() {
		return lastObjects;
	}

	@Override
	public int compare(T o1, T o2) {
		final int r1 = ranks.getOrDefault(o1, 0);
		final int r2 = ranks.getOrDefault(o2, 0);
		if (r1 != r2) {
			return Integer.compare(r1, r2);
		} else if (r1 != 0) {
			return 0;
		}
		// Only objects with rank 0 reach this point. They must be Comparable, or null; null is
		// unlisted unless one of the lists holds it.
		return super.compare(o1, o2);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CustomComparator)) {
			return false;
		}
		final CustomComparator<?> other = (CustomComparator<?>) obj;
		// Ranks derive from the two lists, so comparing the lists is enough.
		return firstObjects.equals(other.firstObjects) && lastObjects.equals(other.lastObjects);
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstObjects, lastObjects);
	}

}
