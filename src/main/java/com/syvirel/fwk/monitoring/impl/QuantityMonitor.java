package com.syvirel.fwk.monitoring.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records quantities and gives their count, latest, total, minimum, maximum and average.
 * Before any record, count and total are 0 and the other indicators are null.
 */
public class QuantityMonitor extends AbstractMonitor {

	/** Indicator keys */
	public static final String COUNT = "COUNT", LATEST = "LATEST", TOTAL = "TOTAL", MIN = "MIN", MAX = "MAX", AVG = "AVG";

	protected static final Set<String> KEYS = Collections.unmodifiableSet(
			new LinkedHashSet<>(Arrays.asList(COUNT, LATEST, TOTAL, MIN, MAX, AVG)));

	protected long count;

	protected long latest;

	protected long total;

	protected long min;

	protected long max;

	public QuantityMonitor(String name) {
		super(name);
	}

	/**
	 * @param quantity a quantity to record
	 */
	public synchronized void record(long quantity) {
		// The first record seeds min and max, so the zeros left by reset never count as recorded
		// values.
		if (count == 0) {
			min = quantity;
			max = quantity;
		} else {
			min = Math.min(min, quantity);
			max = Math.max(max, quantity);
		}
		count++;
		latest = quantity;
		// Total wraps around on long overflow, and AVG then follows the wrapped total.
		total += quantity;
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	@Override
	public Class<?> getIndicatorClass(String indicatorKey) {
		// Unknown keys report Long, although getIndicator returns null for them.
		return AVG.equals(indicatorKey) ? Double.class : Long.class;
	}

	@Override
	public synchronized Object getIndicator(String indicatorKey) {
		switch (indicatorKey) {
		case COUNT:
			return count;
		case TOTAL:
			return total;
		case LATEST:
			// Null before any record tells "nothing recorded" apart from a recorded 0.
			return count == 0 ? null : latest;
		case MIN:
			return count == 0 ? null : min;
		case MAX:
			return count == 0 ? null : max;
		case AVG:
			// The cast avoids integer division: a total of 10 over a count of 4 gives 2.5.
			return count == 0 ? null : (double) total / count;
		default:
			return null;
		}
	}

	@Override
	public synchronized void reset() {
		count = 0;
		latest = 0;
		total = 0;
		min = 0;
		max = 0;
	}

}
